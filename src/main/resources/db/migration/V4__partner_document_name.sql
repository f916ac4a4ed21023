create table partner_document_name (
    id            uuid primary key,
    partner_id    uuid         not null references partner (id),
    document_name varchar(255) not null,
    normalized    varchar(255) not null,
    remembered_by varchar(255),
    remembered_at timestamp with time zone
);

create index partner_document_name_normalized_idx on partner_document_name (normalized);
create index partner_document_name_partner_idx on partner_document_name (partner_id);
