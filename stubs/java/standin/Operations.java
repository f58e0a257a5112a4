// Stand-in internals: the operation service of an entity: its operation plug-ins, validators and the operation itself.
package standin;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;

public final class Operations {
    private Operations() {
    }

    /**
     * Runs an entity operation ("save" or "enable" type) on records: for a save the required
     * fields of the header (any empty one refuses it), onPreparePropertys,
     * onAddValidators and the validators (any error stops it), then in one transaction
     * beginOperationTransaction and the operation, then afterExecuteOperationTransaction.
     */
    public static OperationResult run(String entity, String opKey, DynamicObject[] objects) {
        Meta meta = Meta.get(entity);
        Object spec = meta.section("ops").get(opKey);
        JSONObject op = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
        String type = spec instanceof String ? (String) spec : op.getString("type") == null ? opKey : op.getString("type");
        OperationResult result = new OperationResult();
        if ("save".equals(type)) { // a required field left empty refuses the save before any plug-in runs
            JSONObject fields = meta.section("fields");
            for (DynamicObject obj : objects) {
                for (String key : fields.keySet()) {
                    Object field = fields.get(key);
                    Object value = obj.get(key);
                    if (field instanceof JSONObject && ((JSONObject) field).getBooleanValue("required") && (value == null || "".equals(value))) {
                        result.getMessages().add("请填写“" + ((JSONObject) field).getString("name") + "”。");
                    }
                }
            }
            if (!result.getMessages().isEmpty()) {
                result.setSuccess(false);
                return result;
            }
        }
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (Object className : op.getJSONArray("plugins") == null ? new ArrayList<>() : op.getJSONArray("plugins")) {
            try {
                plugins.add((AbstractOperationServicePlugIn) Class.forName(className.toString()).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        // The objects keep every field here, because the prepare arguments are never read after
        // the plug-ins fill them; in the platform, the fields that onPreparePropertys adds decide
        // which fields get loaded.
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn p : plugins) {
            p.onPreparePropertys(prepare);
            p.onAddValidators(validators);
        }
        ExtendedDataEntity[] extended = new ExtendedDataEntity[objects.length];
        for (int i = 0; i < objects.length; i++) {
            extended[i] = new ExtendedDataEntity(objects[i]);
        }
        for (AbstractValidator v : validators.getValidators()) {
            v.setDataEntities(extended);
            v.validate();
            result.getMessages().addAll(v.getErrors());
        }
        if (!result.getMessages().isEmpty()) {
            result.setSuccess(false);
            return result;
        }
        // Only onPreparePropertys, onAddValidators, beginOperationTransaction and
        // afterExecuteOperationTransaction are raised in this stub; the platform also raises
        // beforeExecuteOperationTransaction and endOperationTransaction, and this stub never calls
        // them.
        boolean done = false;
        Store.beginTx();
        try {
            for (AbstractOperationServicePlugIn p : plugins) {
                p.beginOperationTransaction(new BeginOperationTransactionArgs(objects));
            }
            for (DynamicObject obj : objects) {
                if ("enable".equals(type)) {
                    obj.set("enable", "boolean".equals(Values.typeOf(obj.getDataEntityType().getProperties().get("enable"))) ? (Object) true : "1");
                }
                Store.save(obj);
                result.getSuccessPkIds().add(obj.getPkValue());
            }
            done = true;
        } finally {
            Store.endTx(!done);
        }
        for (AbstractOperationServicePlugIn p : plugins) {
            p.afterExecuteOperationTransaction(new AfterOperationArgs(objects));
        }
        return result;
    }
}
