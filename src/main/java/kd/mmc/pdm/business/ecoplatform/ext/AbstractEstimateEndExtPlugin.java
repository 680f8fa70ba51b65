package kd.mmc.pdm.business.ecoplatform.ext;

import java.util.Set;

/**
 * 工程变更单评估结束扩展插件，可供下游继承并实现相关逻辑
 */
public abstract class AbstractEstimateEndExtPlugin {
    /**
     * 评估结束扩展处理
     *
     * @param idSet ID集合
     * @return 处理结果信息
     */
    public abstract String exec(Set<Long> idSet);

}
