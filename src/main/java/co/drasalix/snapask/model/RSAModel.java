/*
 * Maps an integer id to (id XOR 3) mod 77; for example, 100 gives 103, which reduces to 26.
 */
package co.drasalix.snapask.model;

public class RSAModel {
  private final int p;
  private final int q;
  private final int n;
  private final int e;

  public RSAModel() {
    p = 7;
    q = 11;
    n = p * q;
    e = 3;
  }

  public int encrypt(int fbid) {
    return (fbid ^ e) % n;
  }

}
