/*
 * Immutable two-value holder: equality compares both slots null-safely, and the hash is the first
 * slot's hash times 31 plus the second's, so equal pairs hash alike.
 */
package unnamed;

import java.io.Serializable;

public final class Pair implements Serializable {
  public final Object first;
  public final Object second;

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

  @Override public final int hashCode() {
    // A null slot counts as 0; with Integer 1 and 2 the hash is 1 * 31 + 2 = 33.
    int result = (this.first == null ? 0 : this.first.hashCode()) * 31;
    return result + (this.second == null ? 0 : this.second.hashCode());
  }

  @Override public final String toString() {
    return "(" + this.first + ", " + this.second + ")";
  }
}
