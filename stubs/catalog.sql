-- catalog.db (offline/CatalogLookup); rows come from data.json "catalog".
CREATE TABLE catalog (name TEXT NOT NULL DEFAULT '', category TEXT NOT NULL DEFAULT '', address TEXT NOT NULL DEFAULT '', phone TEXT NOT NULL DEFAULT '');
