package unnamed;

import java.io.Serializable;

public final class Pair implements Serializable {
  public final Object first;
  public final Object second;

  /**
   * first is declared Serializable here but is held as Object.
   */
  public Pair(Serializable a, Object b) {
    this.first = a;
    this.second = b;
  }

  @Override public final boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Pair)) return false;
    Pair other = (Pair) o;
    if (!StringUtils.equalsNullSafe(this.first, other.first)) return false;
    if (!StringUtils.equalsNullSafe(this.second, other.second)) return false;
    return true;
  }

  /**
   * hash = 31 * hash(first) + hash(second), with null counted as 0. This stays consistent with the
   * null-aware equals.
   */
  @Override public final int hashCode() {
    Object obj = this.first;
    int result = (obj == null ? 0 : obj.hashCode()) * 31;
    Object obj2 = this.second;
    return result + (obj2 == null ? 0 : obj2.hashCode());
  }

  @Override public final String toString() {
    return "(" + this.first + ", " + this.second + ")";
  }
}
