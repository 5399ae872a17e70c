/*
 * Holds object slots in an AtomicReferenceArray that reads past its end as null and grows on
 * writes past its end, copying the old slots into a larger array and publishing it through the
 * volatile field.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceArray;

public final class GrowableAtomicArray {
  private volatile AtomicReferenceArray<Object> array;

  public GrowableAtomicArray(int size) {
    this.array = new AtomicReferenceArray<>(size);
  }

  public final int length() {
    return this.array.length();
  }

  public final Object get(int index) {
    // Reading the field once keeps the bounds check and the element read on the same array, even
    // if a concurrent set swaps in a larger one.
    AtomicReferenceArray<Object> current = this.array;
    return index < current.length() ? current.get(index) : null;
  }

  public final void set(int index, Object newItem) {
    AtomicReferenceArray<Object> current = this.array;
    int oldSize = current.length();
    if (index < oldSize) {
      current.set(index, newItem);
    } else {
      // 越界时扩容到 max(index + 1, 原长度 * 2)，复制旧元素后替换数组。
      int requiredSize = index + 1;
      // For example, length 4 with index 5 grows to 8 slots, index 20 grows to 21, and a
      // zero-length array grows to exactly index + 1.
      AtomicReferenceArray<Object> newArray =
          new AtomicReferenceArray<>(
              requiredSize < oldSize * 2 ? oldSize * 2 : requiredSize);
      for (int i = 0; i < oldSize; i++) {
        newArray.set(i, current.get(i));
      }
      newArray.set(index, newItem);
      this.array = newArray;
    }
  }
}
