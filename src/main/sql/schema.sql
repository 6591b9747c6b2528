-- Tables read by OrgUtils (persons, terminals) and ShortUrl.
CREATE TABLE IF NOT EXISTS SA_OPOrg (
    sFID        varchar(2048) NOT NULL,
    sPersonID   varchar(64)   NOT NULL,
    sValidState integer       NOT NULL DEFAULT 1,
    sOrgKindID  varchar(32)   NOT NULL
);

CREATE TABLE IF NOT EXISTS SA_Terminal (
    sPersonID      varchar(64)  NOT NULL,
    sTypeID        varchar(64)  NOT NULL,
    sAccountNumber varchar(128) NOT NULL,
    sProtocol      varchar(256),
    sIsDefault     integer      NOT NULL DEFAULT 0,
    sValidState    integer      NOT NULL DEFAULT 1
);

CREATE TABLE IF NOT EXISTS SA_ShortUrl (
    sID  varchar(64)   PRIMARY KEY,
    sURL varchar(2048) NOT NULL
);
