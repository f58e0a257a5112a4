// Stand-in of the host platform's form operation.
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {
    public FormOperate(String operateKey, String operateType) {
        super(operateKey, operateType);
    }
}
