/*
 * Runs ShardingUtil's table lookups inside full Spring contexts. Most tests use the example
 * application, whose sharded DataSource yields a PcloudShardingRule bean; the last uses a bare
 * auto-configured application. Each test opens and closes its own context in try-with-resources,
 * so every lookup runs while that context is open.
 */
package cn.com.pc.cloud.starter.sharding.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.pc.cloud.starter.sharding.example.ShardingExampleApplication;
import cn.com.pc.cloud.starter.sharding.example.ShardingExampleApplication.Order;

import java.util.Arrays;
import java.util.Collections;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.ConfigurableApplicationContext;

import tk.mybatis.mapper.entity.Config;
import tk.mybatis.mapper.mapperhelper.EntityHelper;

class ShardingUtilLookupTest {

    /**
     * Declares no DataSource bean method of its own, unlike the example application.
     */
    @EnableAutoConfiguration
    static class NoShardingApplication {
    }

    @Test
    void listsActualTablesWithBackticks() {
        // Starting the example also runs its command-line runner, which prints its lookups before
        // the assertion.
        try (ConfigurableApplicationContext ignored = SpringApplication.run(ShardingExampleApplication.class)) {
            // The names carry the backticks added by PcloudShardingRule; a TreeSet equals any Set
            // with the same elements.
            assertEquals(new TreeSet<>(Arrays.asList("`t_order_0`", "`t_order_1`")), ShardingUtil.getActualTableNameByLogicTable(Order.class));
        }
    }

    @Test
    void listsActualTablesTrimmed() {
        try (ConfigurableApplicationContext ignored = SpringApplication.run(ShardingExampleApplication.class)) {
            // These are the same tables with the backticks removed.
            assertEquals(new TreeSet<>(Arrays.asList("t_order_0", "t_order_1")), ShardingUtil.getActualTableNameByLogicTableTrim(Order.class));
        }
    }

    @Test
    void computesActualTablesOfShardingKeyValues() {
        try (ConfigurableApplicationContext ignored = SpringApplication.run(ShardingExampleApplication.class)) {
            // Under the example's inline strategy, 7 % 2 = 1 selects t_order_1 and 10 % 2 = 0
            // selects t_order_0.
            assertEquals(Collections.singleton("t_order_1"), ShardingUtil.getActualTableNameByShardingKeyValue(Order.class, Collections.singletonMap("order_id", 7L)));
            assertEquals(Collections.singleton("t_order_0"), ShardingUtil.getActualTableNameByShardingKeyValue(Order.class, Collections.singletonMap("order_id", 10L)));
        }
    }

    @Test
    void computesNoTablesWithoutAShardingRule() {
        // Order is registered by hand here because the example's runner, which does this in the
        // other tests, does not run in this context.
        EntityHelper.initEntityNameMap(Order.class, new Config());
        try (ConfigurableApplicationContext ignored = SpringApplication.run(NoShardingApplication.class)) {
            // The expected result is an empty collection, not an exception.
            assertTrue(ShardingUtil.getActualTableNameByShardingKeyValue(Order.class, Collections.singletonMap("order_id", 7L)).isEmpty());
        }
    }
}
