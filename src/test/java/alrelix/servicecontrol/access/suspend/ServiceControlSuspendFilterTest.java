/*
 * Tests the suspend filter end to end against a fresh H2 table of suspend rules. Each test inserts
 * rows, then calls start() to build the SuspendManager and filter, so rows present at start are
 * loaded and rows added later only count after refresh(). Requests run through doFilter with mock
 * objects, and a request counts as passed when the chain received it. Rule timing is checked by
 * calling decideSuppend with chosen dates on the rule list that configs() reads for a path.
 */
package alrelix.servicecontrol.access.suspend;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alrelix.servicecontrol.access.exception.AccessDeniedException;
import alrelix.servicecontrol.handler.ServiceDenyHandler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabase;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseBuilder;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseType;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.web.FilterInvocation;

/**
 * 서비스 일시정지 필터 테스트 (필터, SuspendManager, TDT_SUSPEND_RESOURCE on H2)
 */
class ServiceControlSuspendFilterTest {
    /**
     * Bounds in yyyyMMddHHmmss, the format parsed in the duration test, wide enough that a
     * DURATION rule using them is active whenever the tests run.
     */
    private static final String ALWAYS_START = "20000101000000";
    private static final String ALWAYS_END = "20991231235959";

    private EmbeddedDatabase database;
    private JdbcTemplate jdbcTemplate;
    private ResourceBundleMessageSource messageSource;
    private SuspendManager suspendManager;
    private ServiceControlSuspendFilter filter;
    private MockHttpServletRequest request;
    private MockHttpServletResponse response;
    private MockFilterChain chain;

    @BeforeEach
    void setUp() {
        // A unique name gives every test its own in-memory database, so rows never leak between
        // tests; the script creates TDT_SUSPEND_RESOURCE.
        database = new EmbeddedDatabaseBuilder().generateUniqueName(true).setType(EmbeddedDatabaseType.H2)
                .addScript("classpath:alrelix/servicecontrol/schema.sql").build();
        jdbcTemplate = new JdbcTemplate(database);
    }

    @AfterEach
    void tearDown() {
        // Drops the database after each test so the next one starts from an empty table.
        database.shutdown();
    }

    /* applicationContext.xml 과 같은 구성으로 필터를 만든다. */
    private void start() throws Exception {
        messageSource = new ResourceBundleMessageSource();
        messageSource.setBasename("messages");
        // With this on, a code missing from the bundle resolves to the code itself; the
        // message-code test relies on it.
        messageSource.setUseCodeAsDefaultMessage(true);
        suspendManager = new SuspendManager();
        suspendManager.setDataSource(database);
        suspendManager.setMessageSource(messageSource);
        // Must run after the data source and message source are set, because the rules present in
        // the table at this point are the ones the filter enforces.
        suspendManager.afterPropertiesSet();
        filter = new ServiceControlSuspendFilter();
        // No deny handler is set here, so denied requests get the message written straight to the
        // response body.
        filter.setSuspendManager(suspendManager);
    }

    private void insert(String id, String pattern, String suspendType, String startDate, String endDate,
            String cronPattern, String denyMessage, String enabled) {
        // RES_TYPE is fixed to 'URL', and ENABLED is stored as the text "true" or "false".
        jdbcTemplate.update("INSERT INTO TDT_SUSPEND_RESOURCE (SUSPEND_ID, RES_PATTERN, RES_TYPE, SUSPEND_TYPE, START_DATE, END_DATE, CRON_PATTERN, DENY_MESSAGE, ENABLED) VALUES (?, ?, 'URL', ?, ?, ?, ?, ?, ?)",
                id, pattern, suspendType, startDate, endDate, cronPattern, denyMessage, enabled);
    }

    private void duration(String id, String pattern, String startDate, String endDate, String denyMessage) {
        insert(id, pattern, "DURATION", startDate, endDate, null, denyMessage, "true");
    }

    private MockHttpServletRequest request(String path) {
        MockHttpServletRequest mockRequest = new MockHttpServletRequest("GET", path);
        // The constructor sets only the request URI, so the servlet path is set as well to give
        // path matching the same value.
        mockRequest.setServletPath(path);
        return mockRequest;
    }

    /* 필터를 통과하면 true */
    private boolean passes(String path) throws Exception {
        request = request(path);
        response = new MockHttpServletResponse();
        chain = new MockFilterChain();
        filter.doFilter(request, response, chain);
        // MockFilterChain records a request only when the filter calls it, so null means the
        // request was stopped.
        return chain.getRequest() != null;
    }

    @SuppressWarnings("unchecked")
    private List<SuspendConfig> configs(String path) {
        // Builds the same FilterInvocation the filter would and reads the matched SuspendConfig
        // list without applying any time check, so tests can supply their own dates.
        FilterInvocation invocation = new FilterInvocation(request(path), new MockHttpServletResponse(), new MockFilterChain());
        return (List<SuspendConfig>) suspendManager.suspendResourceMetaSource.getAttributes(invocation);
    }

    @Test
    void requestThatNoRuleMatchesPassesUntouched() throws Exception {
        duration("S1", "/board/**", ALWAYS_START, ALWAYS_END, "Board closed.");
        start();
        assertTrue(passes("/index.html"));
        // A passing request leaves the response body empty.
        assertEquals("", response.getContentAsString());
    }

    @Test
    void durationRuleDeniesInsideItsPeriodOnly() throws Exception {
        duration("S1", "/board/**", ALWAYS_START, ALWAYS_END, "Board closed.");
        duration("S2", "/notice/**", "20261201000000", "20261231000000", "Notice closed.");
        start();
        assertFalse(passes("/board/list"));
        assertEquals("Board closed.", response.getContentAsString());

        List<SuspendConfig> notice = configs("/notice/1");
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        Date startDate = format.parse("20261201000000");
        Date endDate = format.parse("20261231000000");
        // For the December window, one second after the start denies, while the exact start, the
        // exact end and one second past the end do not, so both bounds are exclusive.
        assertThrows(AccessDeniedException.class, () -> suspendManager.decideSuppend(notice, new Date(startDate.getTime() + 1000)));
        assertDoesNotThrow(() -> suspendManager.decideSuppend(notice, startDate));
        assertDoesNotThrow(() -> suspendManager.decideSuppend(notice, endDate));
        assertDoesNotThrow(() -> suspendManager.decideSuppend(notice, new Date(endDate.getTime() + 1000)));
    }

    @Test
    void cronRuleDeniesWhenThePatternFiresInTheNextSecond() throws Exception {
        // Six fields including seconds; this pattern fires every second, so any request time is
        // denied.
        insert("S1", "/batch/**", "CRON", null, null, "* * * * * *", "Batch running.", "true");
        insert("S2", "/night/**", "CRON", null, null, "0 0 2 * * *", "Night batch.", "true");
        start();
        assertFalse(passes("/batch/run"));
        assertEquals("Batch running.", response.getContentAsString());

        List<SuspendConfig> night = configs("/night/1");
        // Month 11 is December in GregorianCalendar, so this is 01:59:59 local time, one second
        // before the 02:00:00 firing.
        long oneSecondBefore = new GregorianCalendar(2026, 11, 17, 1, 59, 59).getTimeInMillis();
        // At 01:59:59.5 the 02:00:00 firing is half a second away, so the rule denies and the
        // exception carries the row's message.
        AccessDeniedException e = assertThrows(AccessDeniedException.class, () -> suspendManager.decideSuppend(night, new Date(oneSecondBefore + 500)));
        assertEquals("Night batch.", e.getMessage());
        // At 01:59:58.5 the firing is 1.5 seconds away, beyond the one-second look-ahead, so the
        // request passes.
        assertDoesNotThrow(() -> suspendManager.decideSuppend(night, new Date(oneSecondBefore - 500)));
        // At exactly 02:00:00 the request passes, because the time at which the pattern fires is
        // not itself inside the next second.
        assertDoesNotThrow(() -> suspendManager.decideSuppend(night, new Date(oneSecondBefore + 1000)));
    }

    @Test
    void deniedRequestIsWrittenOrForwardedToTheView() throws Exception {
        duration("S1", "/board/**", ALWAYS_START, ALWAYS_END, "게시판 점검 중입니다.");
        duration("S2", "/shop/**", ALWAYS_START, ALWAYS_END, null);
        start();
        assertFalse(passes("/board/list"));
        assertEquals("text/html; charset=UTF-8", response.getContentType());
        assertEquals("게시판 점검 중입니다.", response.getContentAsString());
        // The default path also stores the exception under the Spring Security 403 attribute.
        assertNotNull(request.getAttribute("SPRING_SECURITY_403_EXCEPTION"));
        assertFalse(passes("/shop/list"));
        // A rule with a null message still denies but writes an empty body.
        assertEquals("", response.getContentAsString());

        ServiceDenyHandler denyHandler = new ServiceDenyHandler();
        denyHandler.setExcepionView("/WEB-INF/suspended.jsp");
        // Once a handler with a view is set, a denial forwards to that view instead of writing the
        // body, and the exception goes under the handler's attribute.
        filter.setDenyHandler(denyHandler);
        assertFalse(passes("/board/list"));
        assertEquals("/WEB-INF/suspended.jsp", response.getForwardedUrl());
        AccessDeniedException e = (AccessDeniedException) request.getAttribute(ServiceDenyHandler.DEFAULT_EXCEPTION_ATTRIBUTE);
        assertEquals("게시판 점검 중입니다.", e.getMessage());
        assertEquals("", response.getContentAsString());
    }

    @Test
    void denyMessageCodeIsResolvedAndPlainTextFallsBackToItself() throws Exception {
        duration("S1", "/board/**", ALWAYS_START, ALWAYS_END, "suspend.board");
        duration("S2", "/shop/**", ALWAYS_START, ALWAYS_END, "suspend.unknown");
        start();
        passes("/board/list");
        // The messages bundle resolves the code suspend.board to its text.
        assertEquals("The board is closed for maintenance.", response.getContentAsString());
        passes("/shop/list");
        assertEquals("suspend.unknown", response.getContentAsString());
        // The same message source instance is shared with the manager, so turning off the fallback
        // affects later lookups.
        messageSource.setUseCodeAsDefaultMessage(false);
        assertFalse(passes("/shop/list"));
        // Even without the message source fallback, an unresolvable code is still shown as its raw
        // text.
        assertEquals("suspend.unknown", response.getContentAsString());
    }

    @Test
    void refreshLoadsNewRulesAndNeverDisabledOnes() throws Exception {
        insert("S1", "/board/**", "DURATION", ALWAYS_START, ALWAYS_END, null, "Board closed.", "false");
        start();
        duration("S2", "/shop/**", ALWAYS_START, ALWAYS_END, "Shop closed.");
        // S2 was inserted after start, so it has no effect until refresh reloads the table.
        assertTrue(passes("/shop/list"));
        suspendManager.refresh();
        assertFalse(passes("/shop/list"));
        // Rows with ENABLED "false" stay unloaded after a refresh as well.
        assertTrue(passes("/board/list"));
    }

    @Test
    void durationRowWithUnparsableDateIsSkipped() throws Exception {
        // The start date is not in yyyyMMddHHmmss form; that row is dropped while the valid S2 row
        // still loads.
        duration("S1", "/broken/**", "2026-12-01", ALWAYS_END, "Broken.");
        duration("S2", "/board/**", ALWAYS_START, ALWAYS_END, "Board closed.");
        start();
        assertTrue(passes("/broken/1"));
        assertFalse(passes("/board/list"));
    }

    @Test
    void firstMatchingRuleOnAPatternDecides() throws Exception {
        // S1's period ended in 2000 and does not deny; S2, the next rule on the same pattern,
        // denies with its message, so S3's message never shows.
        duration("S1", "/board/**", "20000101000000", "20000102000000", "Past.");
        duration("S2", "/board/**", ALWAYS_START, ALWAYS_END, "Second.");
        duration("S3", "/board/**", ALWAYS_START, ALWAYS_END, "Third.");
        start();
        passes("/board/list");
        assertEquals("Second.", response.getContentAsString());
    }
}
