-- Databases of the book-search system, one per DB config prefix (conf/mysql_db.conf).
-- Tables are created only where missing, so loading again keeps the data.
CREATE DATABASE IF NOT EXISTS book_meta DEFAULT CHARACTER SET utf8;
CREATE DATABASE IF NOT EXISTS book_shop DEFAULT CHARACTER SET utf8;
CREATE DATABASE IF NOT EXISTS book_stall DEFAULT CHARACTER SET utf8;
CREATE DATABASE IF NOT EXISTS book_search DEFAULT CHARACTER SET utf8;
CREATE DATABASE IF NOT EXISTS book_tag DEFAULT CHARACTER SET utf8;
CREATE DATABASE IF NOT EXISTS book_item DEFAULT CHARACTER SET utf8;

-- Meta DB: which item tables (and which item database) hold each user's items.
CREATE TABLE IF NOT EXISTS book_meta.userMap (
  userId INT NOT NULL PRIMARY KEY,
  tableId INT NOT NULL
);
CREATE TABLE IF NOT EXISTS book_meta.tableMap (
  tableId INT NOT NULL PRIMARY KEY,
  masterHost VARCHAR(64) NOT NULL,
  slaveHost VARCHAR(64) NOT NULL,
  dbName VARCHAR(64) NOT NULL
);

-- Shop DB and Stall DB: shops (or book stalls), index totals, deleted items.
CREATE TABLE IF NOT EXISTS book_shop.shopInfo (
  shopId INT NOT NULL PRIMARY KEY,
  userId INT NOT NULL,
  shopName VARCHAR(128) NOT NULL DEFAULT '',
  class INT NOT NULL DEFAULT 0,
  area VARCHAR(16) NOT NULL DEFAULT '',
  shopStatus VARCHAR(16) NOT NULL DEFAULT 'onSale'
);
CREATE TABLE IF NOT EXISTS book_shop.statData (
  id VARCHAR(8) NOT NULL PRIMARY KEY,
  saleBookNum VARCHAR(16) NOT NULL DEFAULT '0',
  saleItemNum VARCHAR(16) NOT NULL DEFAULT '0',
  soldItemNum VARCHAR(16) NOT NULL DEFAULT '0'
);
CREATE TABLE IF NOT EXISTS book_shop.deletedItem (
  itemId BIGINT NOT NULL,
  userId INT NOT NULL,
  number INT NOT NULL DEFAULT 0,
  bizType TINYINT NOT NULL DEFAULT 1,
  delTime INT NOT NULL DEFAULT 0
);
-- Items of the day awaiting verdicts, and the items deleted by a verdict, backed up.
CREATE TABLE IF NOT EXISTS book_shop.todayItem (
  itemId BIGINT NOT NULL PRIMARY KEY,
  userId INT NOT NULL DEFAULT 0,
  certifyStatus VARCHAR(16) NOT NULL DEFAULT 'notCertified',
  beginSaleTime INT NOT NULL DEFAULT 0,
  endSaleTime INT NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS book_shop.deletedViolativeItemByAdmin (
  itemId BIGINT NOT NULL PRIMARY KEY,
  bizType TINYINT NOT NULL DEFAULT 1,
  userId INT NOT NULL,
  catId BIGINT NOT NULL DEFAULT 0,
  myCatId INT NOT NULL DEFAULT 0,
  itemName VARCHAR(255) NOT NULL DEFAULT '',
  author VARCHAR(128) NOT NULL DEFAULT '',
  press VARCHAR(128) NOT NULL DEFAULT '',
  price DECIMAL(10,2) NOT NULL DEFAULT 0,
  pubDate VARCHAR(16) NOT NULL DEFAULT '',
  years VARCHAR(16) NOT NULL DEFAULT '',
  discount INT NOT NULL DEFAULT 100,
  number INT NOT NULL DEFAULT 0,
  quality INT NOT NULL DEFAULT 0,
  beginSaleTime INT NOT NULL DEFAULT 0,
  endSaleTime INT NOT NULL DEFAULT 0,
  oriPrice DECIMAL(10,2) NOT NULL DEFAULT 0,
  itemSn VARCHAR(32) NOT NULL DEFAULT '',
  imgUrl VARCHAR(255) NOT NULL DEFAULT '',
  viewedNum INT NOT NULL DEFAULT 0,
  isBuildIndex TINYINT NOT NULL DEFAULT 0,
  isDelete TINYINT NOT NULL DEFAULT 0,
  certifyStatus VARCHAR(16) NOT NULL DEFAULT '',
  olReceiveType TINYINT NOT NULL DEFAULT 0,
  addTime INT NOT NULL DEFAULT 0,
  params TEXT,
  isSaled TINYINT NOT NULL DEFAULT 0,
  saledTime INT NOT NULL DEFAULT 0,
  whoDel VARCHAR(32) NOT NULL DEFAULT '',
  delTime INT NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS book_stall.shopInfo LIKE book_shop.shopInfo;
CREATE TABLE IF NOT EXISTS book_stall.todayItem LIKE book_shop.todayItem;
CREATE TABLE IF NOT EXISTS book_stall.statData LIKE book_shop.statData;
CREATE TABLE IF NOT EXISTS book_stall.deletedItem LIKE book_shop.deletedItem;

-- Search DB: per-shop index boosts, in tenths.
CREATE TABLE IF NOT EXISTS book_search.bookIndexBoost (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  shopId INT NOT NULL,
  bizType VARCHAR(16) NOT NULL,
  boost INT NOT NULL DEFAULT 10,
  isUpdatedIndex TINYINT NOT NULL DEFAULT 0,
  shopName VARCHAR(128) NOT NULL DEFAULT '',
  memo VARCHAR(255) NOT NULL DEFAULT '',
  modifyTime VARCHAR(32) NOT NULL DEFAULT '',
  adminRealName VARCHAR(64) NOT NULL DEFAULT '',
  UNIQUE KEY (shopId, bizType)
);

-- Tag DB: tag names, copied into Redis by TagBaseLoader.
CREATE TABLE IF NOT EXISTS book_tag.tag (
  tagId INT NOT NULL PRIMARY KEY,
  name VARCHAR(64) NOT NULL
);

-- Item DB (named by tableMap.dbName): the items of the users mapped to table 1, on sale and sold.
CREATE TABLE IF NOT EXISTS book_item.item_1 (
  itemId BIGINT NOT NULL PRIMARY KEY,
  userId INT NOT NULL,
  bizType TINYINT NOT NULL DEFAULT 1,
  itemName VARCHAR(255) NOT NULL DEFAULT '',
  author VARCHAR(128) NOT NULL DEFAULT '',
  press VARCHAR(128) NOT NULL DEFAULT '',
  catId BIGINT NOT NULL DEFAULT 0,
  quality INT NOT NULL DEFAULT 0,
  price DECIMAL(10,2) NOT NULL DEFAULT 0,
  number INT NOT NULL DEFAULT 1,
  discount INT NOT NULL DEFAULT 100,
  imgUrl VARCHAR(255) NOT NULL DEFAULT '',
  tag VARCHAR(255) NOT NULL DEFAULT '',
  isNewBook TINYINT NOT NULL DEFAULT 0,
  pubDate DATE NULL,
  addTime INT NOT NULL DEFAULT 0,
  isDelete TINYINT NOT NULL DEFAULT 0,
  certifyStatus VARCHAR(16) NOT NULL DEFAULT 'certified',
  beginSaleTime INT NOT NULL DEFAULT 0,
  endSaleTime INT NOT NULL DEFAULT 0,
  isBuildIndex TINYINT NOT NULL DEFAULT 0,
  myCatId INT NOT NULL DEFAULT 0,
  years VARCHAR(16) NOT NULL DEFAULT '',
  oriPrice DECIMAL(10,2) NOT NULL DEFAULT 0,
  itemSn VARCHAR(32) NOT NULL DEFAULT '',
  viewedNum INT NOT NULL DEFAULT 0,
  olReceiveType TINYINT NOT NULL DEFAULT 0,
  KEY (userId)
);
CREATE TABLE IF NOT EXISTS book_item.saledItem_1 LIKE book_item.item_1;
CREATE TABLE IF NOT EXISTS book_item.itemDesc_1 (
  itemId BIGINT NOT NULL PRIMARY KEY,
  itemDesc TEXT,
  params TEXT
);
CREATE TABLE IF NOT EXISTS book_item.saledItemDesc_1 LIKE book_item.itemDesc_1;
CREATE TABLE IF NOT EXISTS book_item.itemPic_1 (
  itemId BIGINT NOT NULL PRIMARY KEY
);
CREATE TABLE IF NOT EXISTS book_item.saledItemPic_1 LIKE book_item.itemPic_1;

-- Shop DB, legacy per-shop book tables read by BookScoreHelper (shop 1 of the sample data).
CREATE TABLE IF NOT EXISTS book_shop.book_1 (
  bookId BIGINT NOT NULL PRIMARY KEY,
  shopId INT NOT NULL DEFAULT 1,
  bookName VARCHAR(255) NOT NULL DEFAULT '',
  author VARCHAR(128) NOT NULL DEFAULT '',
  press VARCHAR(128) NOT NULL DEFAULT '',
  pageSize VARCHAR(16) NOT NULL DEFAULT '',
  binding INT NOT NULL DEFAULT 0,
  usedPaper VARCHAR(32) NOT NULL DEFAULT '',
  pageNum INT NOT NULL DEFAULT 0,
  price DECIMAL(10,2) NOT NULL DEFAULT 0,
  isNewBook TINYINT NOT NULL DEFAULT 0,
  imgUrl VARCHAR(255) NOT NULL DEFAULT ''
);
CREATE TABLE IF NOT EXISTS book_shop.bookDesc_1 (
  bookId BIGINT NOT NULL PRIMARY KEY,
  bookDesc TEXT
);

-- Auction DB (also the Member DB of the user-service stand-in): members, keyword groups and the
-- distrusted keywords of each group.
CREATE DATABASE IF NOT EXISTS book_auction DEFAULT CHARACTER SET utf8;
CREATE TABLE IF NOT EXISTS book_auction.member (
  userId INT NOT NULL PRIMARY KEY,
  nickname VARCHAR(64) NOT NULL DEFAULT '',
  lastLoginTime DATETIME NOT NULL
);
CREATE TABLE IF NOT EXISTS book_auction.keywordsGroup (
  groupId INT NOT NULL PRIMARY KEY,
  groupName VARCHAR(64) NOT NULL DEFAULT '',
  groupLevel INT NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS book_auction.distrustKeywords (
  groupId INT NOT NULL,
  keywords VARCHAR(255) NOT NULL DEFAULT ''
);

-- Shop, ShopHistory and Stall DBs: the legacy tables of sold books that ViolativeBookDeleter checks.
CREATE TABLE IF NOT EXISTS book_shop.saledBook (
  bookId BIGINT NOT NULL,
  shopId INT NOT NULL,
  PRIMARY KEY (bookId, shopId)
);
CREATE TABLE IF NOT EXISTS book_shop.saledBook_h LIKE book_shop.saledBook;
CREATE TABLE IF NOT EXISTS book_stall.saledBook LIKE book_shop.saledBook;
CREATE TABLE IF NOT EXISTS book_stall.saledBook_h LIKE book_shop.saledBook;
