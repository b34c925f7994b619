/*
 * Holds one tracked network request: its row id and request id, URL, status text, result or error
 * body, and last-update time. The URL constructor starts a request as PENDING, stamped with the
 * current time, and leaves both ids null. Every field is a plain nullable value with a getter and
 * a setter.
 */
package co.drasalix.snapask.db;

/**
 * Entity mapped to table "NetRequest": one row per tracked network request.
 */
public class NetRequestModel {

    private Long id;
    private Long requestId;
    private String url;
    private String status;
    private String result;
    private String error;
    private Long lastUpdate;

    public NetRequestModel() {
    }

    public NetRequestModel(String url) {
        this.url = url;
        this.status = "PENDING";
        this.lastUpdate = System.currentTimeMillis();
    }

    /**
     * Maps a stored status to one of PENDING, STARTED, SUCCESS or ERROR; a NULL or unknown value
     * reads as PENDING.
     */
    public static String strToStatus(String status) {
        // Matching is exact and case-sensitive, so "success" in lower case reads as PENDING.
        if ("STARTED".equals(status) || "SUCCESS".equals(status) || "ERROR".equals(status)) {
            return status;
        }
        return "PENDING";
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getRequestId() {
        return requestId;
    }

    public void setRequestId(Long requestId) {
        this.requestId = requestId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public Long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    @Override
    public String toString() {
        // Null ids print as "null" instead of failing, because %d accepts a null argument.
        return String.format("id[%d] requestId[%d] status[%s] url[%s] result[%s] error[%s]", id, requestId, status, url,
                result, error);
    }
}
