/*
 * Holds a subject grid cell's id, resource int and possibly shortened display name.
 */
package co.drasalix.snapask.model;

public class SubjectsGridViewItemModel {


  private int res;
  private Integer mId;
  private String mName;

  public String getName() {
    return mName;
  }
  public int getRes() {return res;}
  public void setRes(int resource) {
    res = resource;
  }
  public void setName(String name) {
    // Names over 13 characters become their first 12 plus "...", so a 14-character name is shown
    // with 15 characters; a null name throws.
    if (name.length() > 13){
      mName = name.substring(0, 12) + "...";
    } else {
      mName = name;
    }
  }
  public void setId(Integer id) {
    mId = id;
  }


  public Integer getId() {
    return mId;
  }

}
