package alrelix.servicecontrol.access.suspend;

import java.util.Date;

/**
 * 서비스 일시정지 설정 Config
 * 
 */
public class SuspendConfig {
    private final String suspendType;
    private final Date startDate;
    private final Date endDate;
    private final String cronPattern;
    private final String denyMessage;
    
    /**
     * 기간 정지시의 생성자
     * @param suspendType 일시정지 타입(DURATION)
     * @param startDate 일시정지 시작 시간
     * @param endDate 일시정지 종료 시간
     * @param denyMessage 거부 메시지
     */
    public SuspendConfig(String suspendType, Date startDate, Date endDate, String denyMessage) {
        this.suspendType = suspendType;
        this.startDate = startDate;
        this.endDate = endDate;
        // Left null because duration configs are checked by date range only.
        this.cronPattern = null;
        this.denyMessage = denyMessage;
    }
    
    /**
     * 배치정지시의 생성자
     * @param suspendType 일시정지 타입(CRON)
     * @param cronPattern 배치시 설정한 표현식
     * @param denyMessage 거부 메시지
     */
    public SuspendConfig(String suspendType, String cronPattern, String denyMessage) {
        this.suspendType = suspendType;
        // Left null because cron configs never compare dates.
        this.startDate = null;
        this.endDate = null;
        this.cronPattern = cronPattern;
        this.denyMessage = denyMessage;
    }
    
    /**
     * startDate
     * @return Date
     */
    public Date getStartDate() {
        // Null for CRON configs.
        return startDate;
    }
    /**
     * endDate
     * @return Date
     */
    public Date getEndDate() {
        return endDate;
    }

    /**
     * suspendType
     * @return String
     */
    public String getSuspendType() {
        return suspendType;
    }

    /**
     * cronPattern
     * @return String
     */
    public String getCronPattern() {
        // Null for DURATION configs.
        return cronPattern;
    }
    
    /**
     * getDenyMessage
     * @return String
     */
    public String getDenyMessage() {
        return denyMessage;
    }
}
