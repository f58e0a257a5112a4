// Stand-in of the host platform's operation of a form.
package kd.bos.form.operate;

public class AbstractOperate {
    private final String operateKey;
    private final String operateType;

    public AbstractOperate(String operateKey, String operateType) {
        this.operateKey = operateKey;
        this.operateType = operateType;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getOperateType() {
        return operateType;
    }
}
