-- greekpostalcodes.db (offline/PostalCodeLookup); rows come from data.json "postal_codes".
CREATE TABLE greekpostalcodes (address TEXT NOT NULL DEFAULT '', number TEXT NOT NULL DEFAULT '', code TEXT NOT NULL DEFAULT '',
  municipality TEXT NOT NULL DEFAULT '', area TEXT NOT NULL DEFAULT '');
