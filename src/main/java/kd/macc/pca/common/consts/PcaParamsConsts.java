/*
 * Names the im_invdbparam key/value parameter entity, its two columns, and the price batch size
 * key.
 */
package kd.macc.pca.common.consts;

public class PcaParamsConsts {
    public static final String ENTITY_NUMBER = "im_invdbparam";

    public static final String PARAM_KEY = "key";

    public static final String PARAM_VALUE = "value";

    public static final String PRICE_BATCH_SIZE = "pca_pricebatchsize";
}
