package alrelix.servicecontrol.handler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * 서비스 접근 거부시 처리 클래스
 */
public class ServiceDenyHandler {
    private String excepionView;
    private String charset = "UTF-8";
    
    public static final String DEFAULT_EXCEPTION_ATTRIBUTE = "exception";
    
    /** 관련 예외 객체 설정 Attribute 이름 */
    private String exceptionAttribute = DEFAULT_EXCEPTION_ATTRIBUTE;
    
    /**
     * 접근 거부시에 실행되는 메소드
     * @param request 요청 정보
     * @param response 요청 처리 정보
     * @param excepion 관련 예외 객체
     * @throws ServletException Throws if this <code>ServletException</code> has occurred
     * @throws IOException Throws if this <code>IOException</code> has occurred
     */
    public void execute(ServletRequest request, ServletResponse response, Exception excepion) throws ServletException, IOException {
        // With a view set, the request is forwarded and the exception is exposed under
        // exceptionAttribute. This requires that the response is not yet committed.
        if (excepionView != null) {
            if(excepion != null ) {
                request.setAttribute(exceptionAttribute, excepion); 
            }
            request.getRequestDispatcher(excepionView).forward(request, response);
        } else {
            // The content type and encoding must be set before getWriter for the charset to apply.
            // The message is written as is, with no escaping.
            response.setContentType("text/html; charset="+charset);
            response.setCharacterEncoding(charset);
            if (excepion != null && excepion.getMessage() != null) {
                response.getWriter().write(excepion.getMessage());
            }
        }
    }
    
    /**
     * 뷰페이지 Path 설정
     * @param excepionView 접근거부시 이동할 페이지
     */
    public void setExcepionView(String excepionView) {
        this.excepionView = excepionView;
    }
    
    /**
     * Charset 설정
     * @param charset CHARSET
     */
    public void setCharset(String charset) {
        this.charset = charset;
    }
    
    /**
     * ExceptionAttribute
     * @param exceptionAttribute Sets
     */
    public void setExceptionAttribute(String exceptionAttribute) {
        this.exceptionAttribute = exceptionAttribute;
    }
}
