SELECT * FROM %s.user_account
WHERE deleted = FALSE
AND id IN (SELECT MAX(id) FROM %s.user_account GROUP BY username)
