create table supplier_directory_consent (
    id         uuid primary key,
    share      boolean not null,
    changed_by varchar(255),
    changed_at timestamp with time zone
);
