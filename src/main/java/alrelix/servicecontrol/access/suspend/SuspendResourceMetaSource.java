/*
 * Loads every suspension row once, at construction, into the URL and method lookup structures
 * inherited from BaseMetaSource. Each row becomes a key, an AntPathRequestMatcher for URL
 * resources or the raw pattern string otherwise, mapped to a list of SuspendConfig objects that
 * SuspendManager later reads through getAttributes.
 */
package alrelix.servicecontrol.access.suspend;

import alrelix.servicecontrol.access.BaseMetaSource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;

/**
 * 서비스) 일시정지 메타 source 정보
 * 
 */
public class SuspendResourceMetaSource extends BaseMetaSource {
    private static final Logger LOGGER = LoggerFactory.getLogger(SuspendResourceMetaSource.class);
    
    /**
     * Column names read from each row, so the configured query must select columns with these
     * names.
     */
    private static final String RES_PATTERN = "RES_PATTERN";
    private static final String RES_TYPE = "RES_TYPE";
    private static final String SUSPEND_TYPE = "SUSPEND_TYPE";

    private static final String START_DATE = "START_DATE";
    private static final String END_DATE = "END_DATE";
    private static final String CRON_PATTERN = "CRON_PATTERN";
    private static final String DENY_MESSAGE = "DENY_MESSAGE";
    
    /**
     * SuspendResourceMetaSource
     * @param dataSource DataSource
     * @param query Query
     */
    public SuspendResourceMetaSource(DataSource dataSource, String query) {
        JdbcTemplate template = new JdbcTemplate(dataSource);
        // The empty argument array runs the query without bind parameters; the mapper is used only
        // for its side effects on the inherited collections, and the list of nulls it builds is
        // ignored.
        template.query(query, new String[]{}, new RowMapper<Object>() {
            public Object mapRow(ResultSet resultSet, int rowNum) throws SQLException {
                String type = resultSet.getString(RES_TYPE);
                Object cacheKey = null;
                if ("URL".equals(type)) {
                    cacheKey = new AntPathRequestMatcher(resultSet.getString(RES_PATTERN));
                    urlMetaSource.add(cacheKey);
                } else {
                    cacheKey = resultSet.getString(RES_PATTERN);
                    methodMetaSource.add(cacheKey);
                }
                
                // Rows with an equal key append to one shared list, so getAttributes returns all
                // their configs together.
                List<SuspendConfig> suspendConfigs = (List<SuspendConfig>) metaSourceMap.get(cacheKey);
                if (suspendConfigs == null) {
                    suspendConfigs = new ArrayList<SuspendConfig>();
                    metaSourceMap.put(cacheKey, suspendConfigs);
                }
                
                String startDate = null;
                String endDate = null;
                try {
                    String suspendType = resultSet.getString(SUSPEND_TYPE);
                    String denyMessage = resultSet.getString(DENY_MESSAGE);
                    
                    if("DURATION".equals(suspendType)) {
                        startDate = resultSet.getString(START_DATE);
                        endDate = resultSet.getString(END_DATE);
                        // Both dates must be fourteen digits, year through second, read in the
                        // default time zone; a fresh SimpleDateFormat is made for each parse.
                        suspendConfigs.add(new SuspendConfig(suspendType, new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).parse(startDate), new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).parse(endDate), denyMessage));
                    } else {
                        // Any type other than DURATION, CRON included, is stored as a cron config.
                        String cronPattern = resultSet.getString(CRON_PATTERN);
                        suspendConfigs.add(new SuspendConfig(suspendType, cronPattern, denyMessage));
                    }
                } catch (ParseException e) {
                    // A bad date drops only this row's config; its key and list stay registered,
                    // so a matching request can get an empty list and is not denied by this row.
                    LOGGER.error("Invalid suspend date {} ~ {}", startDate, endDate);
                }
                return null;
            }
        });
    }

    
}
