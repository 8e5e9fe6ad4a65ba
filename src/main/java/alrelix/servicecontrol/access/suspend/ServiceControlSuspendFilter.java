package alrelix.servicecontrol.access.suspend;

import alrelix.servicecontrol.access.exception.AccessDeniedException;
import alrelix.servicecontrol.handler.ServiceDenyHandler;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.springframework.security.web.FilterInvocation;
import org.springframework.security.web.WebAttributes;

/**
 * 서비스) 서비스 일시정지
 * 
 */
public class ServiceControlSuspendFilter implements Filter {
    /* 
     * 리소스 접근제어 수행 메니저
     */
    protected SuspendManager suspendManager;
    
    /**
     * 접근제한 설정
     */
    protected ServiceDenyHandler denyHandler = new ServiceDenyHandler();
    
    /**
     * SuspendManager
     * @param suspendManager Sets
     */
    public void setSuspendManager(SuspendManager suspendManager) {
        // Must be set before the first request, since doFilter calls it without a null check.
        this.suspendManager = suspendManager;
    }

    /**
     * ServiceDenyHandler
     * @param denyHandler Sets
     */
    public void setDenyHandler(ServiceDenyHandler denyHandler) {
        this.denyHandler = denyHandler;
    }

    /**
     * doFilter
     * @param request request
     * @param response response
     * @param chain chain
     * @throws IOException If an input or output exception occurred
     * @throws ServletException If the <code>HttpServletRequest</code> related has occurred
     */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // The request is wrapped in a FilterInvocation because the meta source matches URLs only
        // against FilterInvocation objects.
        FilterInvocation filterInvocation = new FilterInvocation(request, response, chain);
        try {
            // The check runs before the chain, so a suspended request never reaches later filters
            // or the servlet.
            suspendManager.decide(filterInvocation);
            chain.doFilter(request, response);
        } catch (AccessDeniedException e) {
            denyHandler.execute(request, response, e);
            // The attribute is set after the handler has already forwarded or written, so only
            // code that runs after this filter returns can read it.
            request.setAttribute(WebAttributes.ACCESS_DENIED_403, e);
        }
    }
    
    @Override
    public void init(FilterConfig config) throws ServletException {
    }
    
    @Override
    public void destroy() {
    }
}
