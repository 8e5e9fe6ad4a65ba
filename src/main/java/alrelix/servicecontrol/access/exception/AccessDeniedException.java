package alrelix.servicecontrol.access.exception;

import alrelix.exception.DevonException;

/**
 * 인가되지 않은 사용자에 대해 서비스를 수행하지 못함을 알려주는 예외 클래스이다.
 * 
 */
public class AccessDeniedException extends DevonException {

    /**
     * Fixed serial version for this serializable exception type.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 생성자
     * @param msg 에러 메시지
     */
    public AccessDeniedException(String msg) {
        // This message can be written to the client as is by ServiceDenyHandler when no view is
        // configured.
        super(msg);
    }
    
    /**
     * 생성자
     * @param msg 에러 메시지
     * @param throwable Throwable 예외 전달 객체
     */
    public AccessDeniedException(String msg, Throwable throwable) {
        super(msg, throwable);
    }
}
