-- /board/** is suspended from 2026-01-01 to 2099-12-31; its message is a code in messages.properties
INSERT INTO TDT_SUSPEND_RESOURCE (SUSPEND_ID, RES_PATTERN, RES_TYPE, SUSPEND_TYPE, START_DATE, END_DATE, DENY_MESSAGE, ENABLED)
VALUES ('S001', '/board/**', 'URL', 'DURATION', '20260101000000', '20991231235959', 'suspend.board', 'true');
-- /batch/** is suspended every second; its message is plain text
INSERT INTO TDT_SUSPEND_RESOURCE (SUSPEND_ID, RES_PATTERN, RES_TYPE, SUSPEND_TYPE, CRON_PATTERN, DENY_MESSAGE, ENABLED)
VALUES ('S002', '/batch/**', 'URL', 'CRON', '* * * * * *', 'Batch service is suspended.', 'true');
