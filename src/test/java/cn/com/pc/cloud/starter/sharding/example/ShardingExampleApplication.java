/*
 * Starts a Spring Boot application whose DataSource is a ShardingSphere data source over a single
 * in-memory H2 database. It then acts as a command-line runner and prints what ShardingUtil
 * returns for the Order entity. Spring builds the DataSource bean before the runner runs, which
 * lets the starter's auto-configuration derive the sharding rule from it. The run method registers
 * Order with EntityHelper before it makes any ShardingUtil call with that class.
 */
package cn.com.pc.cloud.starter.sharding.example;

import cn.com.pc.cloud.starter.sharding.utils.ShardingDateTimeRang;
import cn.com.pc.cloud.starter.sharding.utils.ShardingUtil;

import com.google.common.collect.Range;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Properties;
import javax.persistence.Table;
import javax.sql.DataSource;

import org.apache.shardingsphere.api.config.sharding.ShardingRuleConfiguration;
import org.apache.shardingsphere.api.config.sharding.TableRuleConfiguration;
import org.apache.shardingsphere.api.config.sharding.strategy.InlineShardingStrategyConfiguration;
import org.apache.shardingsphere.shardingjdbc.api.ShardingDataSourceFactory;
import org.h2.jdbcx.JdbcDataSource;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

import tk.mybatis.mapper.entity.Config;
import tk.mybatis.mapper.mapperhelper.EntityHelper;

/**
 * Example application: t_order split into t_order_0 and t_order_1 by order_id % 2. The in-memory H2
 * database stands in for the application's real databases.
 */
@SpringBootApplication
public class ShardingExampleApplication implements CommandLineRunner {

    @Table(name = "t_order")
    public static class Order {
        private Long orderId;
    }

    public static void main(String[] args) {
        SpringApplication.run(ShardingExampleApplication.class, args);
    }

    @Bean
    public DataSource dataSource() throws SQLException {
        JdbcDataSource h2 = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes;
        // without it, H2 would drop the database at that point.
        h2.setURL("jdbc:h2:mem:ds0;DB_CLOSE_DELAY=-1");
        // The inline expression expands to the data nodes ds0.t_order_0 and ds0.t_order_1; ds0
        // must match the key of the data source map passed below.
        TableRuleConfiguration orderRule = new TableRuleConfiguration("t_order", "ds0.t_order_${0..1}");
        // Routes each row by order_id: order_id 7 gives 7 % 2 = 1 and so t_order_1, while order_id
        // 10 gives 0 and so t_order_0.
        orderRule.setTableShardingStrategyConfig(new InlineShardingStrategyConfiguration("order_id", "t_order_${order_id % 2}"));
        ShardingRuleConfiguration ruleConfiguration = new ShardingRuleConfiguration();
        ruleConfiguration.getTableRuleConfigs().add(orderRule);
        // The factory builds a ShardingDataSource, which is the type the auto-configuration casts
        // to.
        return ShardingDataSourceFactory.createDataSource(Collections.singletonMap("ds0", h2), ruleConfiguration, new Properties());
    }

    @Override
    public void run(String... args) {
        // This registration comes first because every ShardingUtil call below is passed the Order
        // class.
        EntityHelper.initEntityNameMap(Order.class, new Config());
        System.out.println("actual tables: " + ShardingUtil.getActualTableNameByLogicTable(Order.class));
        System.out.println("actual tables, trimmed: " + ShardingUtil.getActualTableNameByLogicTableTrim(Order.class));
        System.out.println("order_id 7: " + ShardingUtil.getActualTableNameByShardingKeyValue(Order.class, Collections.singletonMap("order_id", 7L)));
        System.out.println("order_id 10: " + ShardingUtil.getActualTableNameByShardingKeyValue(Order.class, Collections.singletonMap("order_id", 10L)));
        // The list is mutable because the filter changes the collection it is given, and the print
        // that follows reads this same list.
        Collection<String> tables = new ArrayList<>(Arrays.asList("t_order_202211_1", "t_order_202301_1", "t_order_202302_1", "t_order_202304_1"));
        // Bounds of different lengths are both converted to dates; the date test expects only
        // t_order_202301_1 and t_order_202302_1 to remain.
        ShardingUtil.filterTablesByShardingDateTimeRang(ShardingUtil.tryConvertRangeToDateRange(Range.closed("2023-01-15", "2023-02-20 10:00:00")), tables, ShardingDateTimeRang.YEAR_MONTH);
        System.out.println("tables from 2023-01-15 to 2023-02-20 10:00:00: " + tables);
    }
}
