-- Wallet ledger: one balance row per account, one transactions row per account touched by a money movement.

CREATE DATABASE IF NOT EXISTS `wallet` DEFAULT CHARACTER SET utf8mb4;
USE `wallet`;

CREATE TABLE IF NOT EXISTS `accounts` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`account` VARCHAR(255) NOT NULL,
	`balance` DOUBLE NOT NULL DEFAULT 0,
	`available_balance` DOUBLE NOT NULL DEFAULT 0,
	`ctime` DATETIME,
	`utime` DATETIME,
	PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `transactions` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`account` VARCHAR(255),
	`balance` DOUBLE NOT NULL DEFAULT 0,
	`transaction_amount` DOUBLE NOT NULL DEFAULT 0,
	`transaction_content` TEXT,
	`transaction_type` VARCHAR(255),
	`transaction_ref` VARCHAR(255),
	`transaction_id` VARCHAR(255),
	`transaction_service` VARCHAR(255),
	`transaction_status` VARCHAR(255),
	`charging_type` VARCHAR(255),
	`transaction_source_ref` VARCHAR(255),
	`transaction_comment` TEXT,
	`billing_status` VARCHAR(255),
	`ctime` DATETIME,
	`utime` DATETIME,
	`billing_time` DATETIME,
	PRIMARY KEY (`id`)
);
