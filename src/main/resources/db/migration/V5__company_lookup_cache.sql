create table company_lookup_cache (
    eik         varchar(13) primary key,
    answer      text,
    fetched_at  timestamp with time zone,
    partial     boolean not null default false,
    failures    integer not null default 0,
    retry_after timestamp with time zone
);
