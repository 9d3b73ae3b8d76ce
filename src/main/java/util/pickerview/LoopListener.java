package util.pickerview;

/** Told the index of the item a LoopView comes to rest on. */
public interface LoopListener {
    void onItemSelect(int item);
}
