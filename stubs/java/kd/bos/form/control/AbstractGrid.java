// Stand-in of the host platform's grid with its paging state.
package kd.bos.form.control;

public class AbstractGrid extends Control {
    private final GridState state = new GridState();

    public GridState getEntryState() {
        return state;
    }

    public static class GridState {
        private int currentPageIndex = 1;

        public int getCurrentPageIndex() {
            return currentPageIndex;
        }

        public void setCurrentPageIndex(int currentPageIndex) {
            this.currentPageIndex = currentPageIndex;
        }
    }
}
