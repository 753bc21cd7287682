-- Table of CookiesOracleSerializer (cn.com.norverio.wapgw.pxlets.cookies): one row per persistent
-- cookie of a user. The serializer reads "select *" by position, so the columns keep this order:
-- KEY the user's clid, VALUE the cookie's Set-Cookie text, EXPIRYTIME when the row expires (null:
-- never, when cookDbSerMaxPersLife is 0).
CREATE TABLE TAB_PERSISTENT_COOKIES (
	KEY VARCHAR2(64) NOT NULL,
	VALUE VARCHAR2(4000) NOT NULL,
	EXPIRYTIME TIMESTAMP
);
CREATE INDEX IDX_PERSISTENT_COOKIES_KEY ON TAB_PERSISTENT_COOKIES (KEY);
