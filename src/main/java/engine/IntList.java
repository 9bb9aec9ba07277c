/*
 * Growable int list on an array that starts with 10 slots. When add finds the array full, it calls
 * ensureCapacity to double the size and copy the first count items across.
 */
package engine;

/**
 * 可変長の int リスト
 */
class IntList {
	private int capacity = 10;
	private int count = 0;
    private int items[]=new int[capacity];

    /**
     * 指定サイズが現在の容量より大きければ配列を拡張する
     */
    private void ensureCapacity(int newCapacity)
    {
        if (newCapacity > this.capacity)
        {
            int array[] = this.items;

            this.items = new int[newCapacity];
            this.capacity = newCapacity;

            CKernel.copyArray(this.items, array, this.count);
        }
    }

	/**
	 * 指定位置の要素を削除し、後ろを詰める
	 */
	final void removeAt(int index) {
		// Shifting left overwrites the removed slot. The old last slot keeps its stale value but
		// falls outside count.
		for ( ; index < count - 1; index++) {
			items[index] = items[index + 1];
		}
		count--;
	}

	final int getCount() {
		return count;
	}

	final void add(int key){

		if (count >= capacity) {
			// Doubling: the 11th add grows 10 slots to 20, and the 21st grows 20 to 40.
			ensureCapacity(capacity * 2);
		}

		items[count++] = key;

	}

	final int get(int index) {
		return items[index];
	}
	final void clear()
    {
		// Only the count resets; the array and any grown capacity are kept for reuse.
		this.count = 0;
    }

}
