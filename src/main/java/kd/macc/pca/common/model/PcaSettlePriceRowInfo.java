/*
 * Holds a row position and its row object in final fields; PcaCoupleInfo reads entryseq from this
 * row to number bill entries.
 */
package kd.macc.pca.common.model;

import kd.bos.dataentity.entity.DynamicObject;

// 行
public class PcaSettlePriceRowInfo {
    private final int index; // 行序
    private final DynamicObject row; // 行对象

    public PcaSettlePriceRowInfo(int index, DynamicObject row) {
        this.index = index;
        this.row = row;
    }

    public int getIndex() {
        return index;
    }

    public DynamicObject getRow() {
        return row;
    }

}
