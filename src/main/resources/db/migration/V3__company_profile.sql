create table company_profile (
    id                 uuid primary key,
    name               varchar(255),
    eik                varchar(20),
    vat_number         varchar(20),
    address            varchar(255),
    city               varchar(255),
    country            varchar(100),
    phone              varchar(50),
    email              varchar(255),
    iban               varchar(64),
    manager_name       varchar(255),
    food_agency_number varchar(50)
);
