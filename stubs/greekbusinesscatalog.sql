-- greekbusinesscatalog.db (offline/BusinessCatalogLookup); rows come from data.json "site_businesses".
CREATE TABLE yellow_pages (business_name TEXT NOT NULL DEFAULT '', phone TEXT NOT NULL DEFAULT '', category TEXT NOT NULL DEFAULT '',
  address TEXT NOT NULL DEFAULT '', other_phones TEXT NOT NULL DEFAULT '', fax TEXT NOT NULL DEFAULT '', website TEXT NOT NULL DEFAULT '',
  email TEXT NOT NULL DEFAULT '', business_desc TEXT NOT NULL DEFAULT '', product_desc TEXT NOT NULL DEFAULT '');
