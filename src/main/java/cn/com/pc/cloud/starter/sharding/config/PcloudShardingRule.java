/*
 * Copies each logic table's actual table names and table sharding strategy out of a ShardingSphere
 * ShardingRule, once at construction. The results go into two maps keyed by logic table name, and
 * the getters return those maps directly.
 */
package cn.com.pc.cloud.starter.sharding.config;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.shardingsphere.core.rule.ShardingRule;
import org.apache.shardingsphere.core.rule.TableRule;
import org.apache.shardingsphere.core.strategy.route.ShardingStrategy;

/**
 * 逻辑表名到实际表名（带"`"号）及表分片策略的映射
 */
public class PcloudShardingRule {
    /**
     * Values are sets, so a table name that appears on several data nodes is stored once; for
     * example, t_order maps to `t_order_0` and `t_order_1`.
     */
    private Map<String, Set<String>> shardingRuleMap = new HashMap<>();
    private Map<String, ShardingStrategy> shardingStrategyMap = new HashMap<>();

    public PcloudShardingRule(ShardingRule shardingRule) {
        for(TableRule tableRule : shardingRule.getTableRules()){
            shardingRuleMap.put(tableRule.getLogicTable(), tableRule.getActualDataNodes().stream().map(dataNode -> "`" + dataNode.getTableName() + "`").collect(Collectors.toSet()));
            // If a later table rule has the same logic table name, it replaces the earlier entry
            // in both maps.
            shardingStrategyMap.put(tableRule.getLogicTable(), shardingRule.getTableShardingStrategy(tableRule));
        }
    }

    public Map<String, Set<String>> getShardingRuleMap() {
        return shardingRuleMap;
    }

    public Map<String, ShardingStrategy> getShardingStrategyMap() {
        return shardingStrategyMap;
    }
}
