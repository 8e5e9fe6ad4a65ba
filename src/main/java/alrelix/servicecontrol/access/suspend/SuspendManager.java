/*
 * Decides whether a request falls in a configured service suspension and, if so, stops it with an
 * AccessDeniedException. refresh loads the rules into a SuspendResourceMetaSource, and decide asks
 * it for the configs of the first URL pattern matching the request. decideSuppend then checks each
 * config against the current time, by date range or by cron schedule. refresh must have run,
 * normally via afterPropertiesSet, before decide is called.
 */
package alrelix.servicecontrol.access.suspend;

import alrelix.servicecontrol.access.exception.AccessDeniedException;

import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceAware;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.scheduling.support.CronSequenceGenerator;

/**
 * 서비스) 일시정지 체크용 Manager
 * 
 */
public class SuspendManager implements InitializingBean, MessageSourceAware {
    private static final Logger LOGGER = LoggerFactory.getLogger(SuspendManager.class);
    
    protected DataSource dataSource;
    
    /** AccessDeniedException 발생 시 로그를 남길지 여부 */
    protected boolean needExceptionTrace = false;
    
    /**
     * Must select the columns SuspendResourceMetaSource reads by name; only rows whose ENABLED
     * value is the string 'true' are loaded.
     */
    protected String suspendResourceQuery = "SELECT SUSPEND_ID, RES_PATTERN, RES_TYPE, SUSPEND_TYPE, START_DATE, END_DATE, CRON_PATTERN, DENY_MESSAGE FROM TDT_SUSPEND_RESOURCE WHERE ENABLED = 'true'";
    
    /** 메시지 처리용 소스 */
    protected MessageSource messageSource;
    
    /**
     * Volatile so that a metasource swapped in by refresh is seen by request threads without
     * locking; refresh replaces the whole object rather than changing it in place.
     */
    protected volatile SuspendResourceMetaSource suspendResourceMetaSource;

    @Override
    public void afterPropertiesSet() throws Exception {
        refresh();
    }

    /**
     * 매니저정보를 새로고침한다.
     */
    public void refresh() {
        suspendResourceMetaSource = new SuspendResourceMetaSource(dataSource, suspendResourceQuery);
    }
    
    public void setMessageSource(MessageSource messageSource) {
        this.messageSource = messageSource;
    }
    
    /**
     * 요청이 일시정지 대상인지 판단하고, 대상이면 AccessDeniedException을 던진다.
     * @param object Object
     * @throws AccessDeniedException Throws if this <code>AccessDeniedException</code> has occurred
     */
    @SuppressWarnings("unchecked")
    public void decide(Object object) throws AccessDeniedException {
        String decisionType = "time-suspend";
        try {
            // Null when the request is not a FilterInvocation or no URL pattern matches, and then
            // the request passes.
            List<SuspendConfig> suspendAttributes = (List<SuspendConfig>) suspendResourceMetaSource.getAttributes(object);
            if (suspendAttributes != null) {
                decideSuppend(suspendAttributes, new Date(System.currentTimeMillis()));
            }
        } catch (AccessDeniedException e) {
            if (needExceptionTrace) {
                String message = "Access is denied\n" + "  Deny cause [type : " + decisionType + "]";
                LOGGER.error(message);
            }
            throw e;
        }
    }

    /**
     * decideSuppend
     * @param suspendAttributes 서비스 정지 Configuration 정보 
     * @param now 현재 시각
     */
    protected void decideSuppend(List<SuspendConfig> suspendAttributes, Date now) {
        // Configs are checked in load order, and the first one covering now throws, so later ones
        // are not examined; types other than DURATION and CRON never deny.
        for (int i = 0; i < suspendAttributes.size(); i++) {
            SuspendConfig suspendConfig = suspendAttributes.get(i);
            if(suspendConfig.getSuspendType().equals("DURATION")) {
                Date startDate = suspendConfig.getStartDate();
                Date endDate = suspendConfig.getEndDate();
                // Both bounds are exclusive: with a window from 10:00:00 to 11:00:00, a request at
                // 10:30 is denied but one at exactly 11:00:00.000 passes.
                if (now.after(startDate) && now.before(endDate)) {
                    throwAccessDeniedException(suspendConfig);
                }
            } else if(suspendConfig.getSuspendType().equals("CRON")) {
                String cronPattern = suspendConfig.getCronPattern();
                CronSequenceGenerator cron = new CronSequenceGenerator(cronPattern);
                if (isCronPatternMatch(cron, now)) {
                    throwAccessDeniedException(suspendConfig);
                }
            }
        }
    }

    /**
     * @param suspendConfig 일시정지 객체
     */
    private void throwAccessDeniedException(SuspendConfig suspendConfig) {
        if (messageSource != null) {
            // The deny message is used as the message code and also as its default, so an unknown
            // code yields the raw text.
            String message = messageSource.getMessage(suspendConfig.getDenyMessage(), null, suspendConfig.getDenyMessage(), LocaleContextHolder.getLocale());
                if (message != null && !message.trim().equals("")) {
                    throw new AccessDeniedException(message);
                }
        } else {
            LOGGER.error("MessageSource should be defined.");
        }
        // Reached when no MessageSource is set or the resolved text is blank, so this method never
        // returns normally.
        throw new AccessDeniedException(suspendConfig.getDenyMessage());
    }
    
    /**
     * isCronPatternMatch
     * 현재 시각의 다음 초가 cron 패턴의 다음 일치 시각과 같으면 일치로 판단한다.
     * @param cron Pattern
     * @param now Date
     * @return boolean
     */
    protected boolean isCronPatternMatch(CronSequenceGenerator cron, Date now) {
        long nextMatchTime = (cron.next(now).getTime())/1000;
        long nowTime = now.getTime()/1000;
        // next gives the first match after now, and both values are cut to whole seconds, so this
        // is true when the next match is the very next second. For a pattern matching every second
        // of hour 2, now 02:00:05.300 gives next 02:00:06, and 5 + 1 equals 6.
        return nowTime+1==nextMatchTime;
    }

    /**
     * dataSource
     * @param dataSource Sets
     */
    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }
    
    /**
     * 접근 거부 시 로그를 출력 할지 여부
     * @param needExceptionTrace 로그 출력 여부
     */
    public void setNeedExceptionTrace(boolean needExceptionTrace) {
        this.needExceptionTrace = needExceptionTrace;
    }
}
