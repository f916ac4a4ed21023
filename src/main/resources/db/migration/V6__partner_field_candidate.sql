create table partner_field_candidate (
    id         uuid primary key,
    partner_id uuid          not null references partner (id),
    field      varchar(60)   not null,
    value      varchar(4000) not null,
    source     varchar(255),
    status     varchar(20)   not null,
    seen_at    timestamp with time zone,
    decided_at timestamp with time zone,
    decided_by varchar(255)
);

create index partner_field_candidate_partner_idx on partner_field_candidate (partner_id, seen_at desc);
