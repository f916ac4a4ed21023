create table loyalty_card (
    id               uuid primary key,
    card_number      varchar(64)   not null unique,
    partner_id       uuid          not null references partner (id),
    discount_percent numeric(5, 2) not null,
    active           boolean       not null default true
);

create index loyalty_card_partner_idx on loyalty_card (partner_id);
