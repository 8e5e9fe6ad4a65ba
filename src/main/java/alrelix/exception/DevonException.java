package alrelix.exception;

/**
 * 프레임워크에서 발생하는 예외의 기본 클래스이다.
 * 
 */
public class DevonException extends RuntimeException {

    /**
     * Fixed serial version for this serializable exception type.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 생성자
     * @param msg 에러 메시지
     */
    public DevonException(String msg) {
        super(msg);
    }

    /**
     * 생성자
     * @param msg 에러 메시지
     * @param throwable Throwable 예외 전달 객체
     */
    public DevonException(String msg, Throwable throwable) {
        super(msg, throwable);
    }
}
