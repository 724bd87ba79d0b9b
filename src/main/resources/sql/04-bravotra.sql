-- Default database of jdbc.url: the news tables of the Hibernate-mapped Article and Category, and
-- the statistic tables that DashBoardDAOImpl names without a schema, as views of the same tables in `1pay`.

CREATE DATABASE IF NOT EXISTS `bravotra` DEFAULT CHARACTER SET utf8mb4;
USE `bravotra`;

CREATE TABLE IF NOT EXISTS `category` (
	`category_id` INT NOT NULL AUTO_INCREMENT,
	`parent_id` INT,
	`name` VARCHAR(255),
	PRIMARY KEY (`category_id`)
);

CREATE TABLE IF NOT EXISTS `article` (
	`article_id` INT NOT NULL AUTO_INCREMENT,
	`category_id` INT,
	`title` VARCHAR(255),
	`image` VARCHAR(255),
	`description` TEXT,
	`body` MEDIUMTEXT,
	`body_mobile` MEDIUMTEXT,
	`body_wap` MEDIUMTEXT,
	`tags` VARCHAR(255),
	`edition` VARCHAR(255),
	`crawler_url` VARCHAR(255),
	`crawler_code` VARCHAR(255),
	`point_crawler` FLOAT NOT NULL DEFAULT 0,
	`viewed` INT,
	`state` TINYINT NOT NULL DEFAULT 0,
	`rank` FLOAT NOT NULL DEFAULT 0,
	`charge` TINYINT(1) NOT NULL DEFAULT 0,
	`order` INT NOT NULL DEFAULT 0,
	`price` INT,
	`goline_time` DATETIME,
	`user_created` VARCHAR(255),
	`user_modified` VARCHAR(255),
	`created_time` DATETIME,
	`last_modified_time` DATETIME,
	`auto_publish` TINYINT(1) NOT NULL DEFAULT 0,
	`publish_time` DATETIME,
	`album_ids` VARCHAR(255),
	PRIMARY KEY (`article_id`)
);

CREATE OR REPLACE VIEW `merchant_provider_statistic_day` AS SELECT * FROM `1pay`.`merchant_provider_statistic_day`;
CREATE OR REPLACE VIEW `merchant_content_statistic_day` AS SELECT * FROM `1pay`.`merchant_content_statistic_day`;
