INSERT INTO %s.user_account (username, first_name, last_name, email, phone, password, time_zone, admin, api_key, modified_by, modified_utc)
VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
