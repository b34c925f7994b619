/*
 * Wraps an API reply: a status string, a typed data payload and a response string.
 */
package co.drasalix.snapask.model.api;

public class BaseResponse<T> {

  public static final String STATUS_SUCCESS = "success";
  public static final String STATUS_ERROR = "error";

  private String status;
  private T data;
  private String response;

  public boolean isSuccess() {
    // Comparing from the constant side makes a null status yield false instead of throwing.
    return STATUS_SUCCESS.equals(status);
  }

  public T getData() {
    return data;
  }

  public String getResponse() {
    return response;
  }
}
