/*
 * Holds one subject through plain getters and setters; the field names match the JSON keys id,
 * abbr and description, so the shared Gson fills it without a naming policy.
 */
package co.drasalix.snapask.model;

/**
 * A subject as subjects.json sends it: {"id":1,"abbr":"Math","description":"Mathematics"}.
 */
public class Subject {

    private int id;
    private String abbr;
    private String description;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAbbr() {
        return abbr;
    }

    public void setAbbr(String abbr) {
        this.abbr = abbr;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
