package kd.macc.pca.common.model.handle;

import java.util.List;
import java.util.Map;

/**
 * 通用业务执行器
 * <p>
 * 调用方负责收集输入 T，定义输出 R
 *
 * @param <T> 输入泛型
 * @param <R> 输出泛型
 */
public interface IBizExecutor<T, R> {

    R execute(List<T> value);

    /**
     * Both overloads return null unless an implementer overrides them.
     */
    default R execute(List<T> elements, String traceId) {
        return null;
    }

    default R execute(Map<R, List<T>> billInfo, String traceId) {
        return null;
    }
}
