package alrelix.servicecontrol.access;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.web.FilterInvocation;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.util.AntPathMatcher;

/**
 * 리소스 접근이 제한된 기본 클래스.  
 */
public class BaseMetaSource {
    /**
     * url resource meta source
     */
    protected List urlMetaSource = new ArrayList();
    /**
     * method resource meta source
     */
    protected List methodMetaSource = new ArrayList();
    /**
     * ConfigAttribute 정보 저장용 맵
     */
    protected Map metaSourceMap = new HashMap();
    /**
     * URL 패턴 체크용
     */
    protected AntPathMatcher antPathMatcher = new AntPathMatcher();
    
    /**
     * @param object FilterInvocation 정보
     * @return Collection
     */
    public Collection<?> getAttributes(Object object) {
        /* 요청과 일치하는 첫 번째 URL 매처의 설정 정보를 반환 */
        if (object instanceof FilterInvocation) {
            HttpServletRequest request = ((FilterInvocation) object).getRequest();
            for (int i = 0; i < urlMetaSource.size(); i++) {
                RequestMatcher matcher = (RequestMatcher) urlMetaSource.get(i);
                if (matcher.matches(request)) {
                    return (Collection<?>) metaSourceMap.get(matcher);
                }
            }
        }
        return null;
    }
}
