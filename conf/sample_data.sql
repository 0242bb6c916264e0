-- Sample rows for trying the tools from the README: two shops, one book stall, their users'
-- item tables and tags. Load with: mysql -u root < conf/sample_data.sql
REPLACE INTO book_meta.tableMap (tableId, masterHost, slaveHost, dbName) VALUES (1, '127.0.0.1', '127.0.0.1', 'book_item');
REPLACE INTO book_meta.userMap (userId, tableId) VALUES (101, 1), (102, 1), (201, 1);
REPLACE INTO book_shop.shopInfo (shopId, userId, shopName, class, area, shopStatus) VALUES
  (1, 101, '古籍书店', 3, '44010000', 'onSale'),
  (600, 102, '旧书店', 2, '31010000', 'onSale');
REPLACE INTO book_stall.shopInfo (shopId, userId, shopName, class, area, shopStatus) VALUES
  (7, 201, '书摊', 1, '11010000', 'onSale');
REPLACE INTO book_search.bookIndexBoost (shopId, bizType, boost, isUpdatedIndex) VALUES (600, 'shop', 5, 0);
REPLACE INTO book_tag.tag (tagId, name) VALUES (1, '文学'), (2, '古典');
REPLACE INTO book_item.item_1 (itemId, userId, bizType, itemName, author, press, catId, price, discount, imgUrl, tag, pubDate, addTime, certifyStatus, beginSaleTime, endSaleTime) VALUES
  (1001, 101, 1, '红楼梦', '曹雪芹', '人民文学出版社', 1001001000000000, 35.80, 85, 'a.jpg', '1,2', '1982-03-01', 1262304000, 'certified', 1262304000, 0),
  (1002, 101, 1, '西游记', '吴承恩', '人民文学出版社', 1001001000000000, 28.00, 100, '', '1', '1980-05-01', 1262304000, 'certified', 1262304000, 0),
  (1003, 102, 1, '史记', '司马迁', '中华书局', 8001000000000000, 120.00, 90, 'c.jpg', '', '1959-09-01', 1262304000, 'certified', 1262304000, 0),
  (2001, 201, 2, '水浒传', '施耐庵', '人民文学出版社', 1001001000000000, 20.00, 100, '', '1', '1975-01-01', 1262304000, 'certified', 1262304000, 0);
REPLACE INTO book_item.itemDesc_1 (itemId, itemDesc, params) VALUES
  (1001, '<p>程乙本</p>', '{"isbn":"9787020002207","pageSize":"32开","binding":"1","usedPaper":"胶版纸","pageNum":"1606"}');
REPLACE INTO book_item.saledItem_1 (itemId, userId, bizType, itemName, author, press, catId, price, discount, pubDate, addTime, certifyStatus, beginSaleTime) VALUES
  (1901, 101, 1, '三国演义', '罗贯中', '人民文学出版社', 1001001000000000, 30.00, 100, '1973-01-01', 1262304000, 'certified', 1262304000);
REPLACE INTO book_shop.book_1 (bookId, bookName, author, press, pageSize, binding, usedPaper, pageNum, price, isNewBook, imgUrl) VALUES
  (1001, '红楼梦', '曹雪芹', '人民文学出版社', '32开', 1, '胶版纸', 1606, 35.80, 0, 'a.jpg');
REPLACE INTO book_shop.bookDesc_1 (bookId, bookDesc) VALUES (1001, '程乙本');
-- The owner of shop 600 has not logged in for months; the others log in daily.
REPLACE INTO book_auction.member (userId, nickname, lastLoginTime) VALUES
  (101, '古籍书店主', NOW()), (102, '旧书店主', NOW() - INTERVAL 90 DAY), (201, '书摊主', NOW());
