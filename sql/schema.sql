-- Databases of the book-search system, one per DB config prefix (conf/mysql_db.conf).
-- Tables are created only where missing, so loading again keeps the data.
CREATE DATABASE IF NOT EXISTS book_meta DEFAULT CHARACTER SET utf8;
CREATE DATABASE IF NOT EXISTS book_shop DEFAULT CHARACTER SET utf8;
CREATE DATABASE IF NOT EXISTS book_stall DEFAULT CHARACTER SET utf8;
CREATE DATABASE IF NOT EXISTS book_search DEFAULT CHARACTER SET utf8;
CREATE DATABASE IF NOT EXISTS book_tag DEFAULT CHARACTER SET utf8;
