-- Legacy developer console products, read by the merchant product exporter.

CREATE DATABASE IF NOT EXISTS `console` DEFAULT CHARACTER SET utf8mb4;
USE `console`;

CREATE TABLE IF NOT EXISTS `product` (
	`id` BIGINT NOT NULL AUTO_INCREMENT,
	`product_name` VARCHAR(255),
	`product_code` VARCHAR(255),
	`merchant` VARCHAR(255),
	`secret_key` VARCHAR(255),
	`access_key` VARCHAR(255),
	`active` INT NOT NULL DEFAULT 0,
	`time_created` DATETIME,
	`time_modified` DATETIME,
	`actived_time` DATETIME,
	`is_default` TINYINT(1) NOT NULL DEFAULT 0,
	`icon` MEDIUMBLOB,
	PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `product_charging` (
	`product_id` BIGINT NOT NULL,
	`charging_type` VARCHAR(255),
	`charging_status` INT NOT NULL DEFAULT 0,
	`charging_data` TEXT,
	`created_time` DATETIME,
	`modified_time` DATETIME,
	`submited_time` DATETIME,
	`approved_time` DATETIME
);
