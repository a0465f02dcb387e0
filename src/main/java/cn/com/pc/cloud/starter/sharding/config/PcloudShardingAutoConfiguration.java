/*
 * Registers the static bean-lookup helper and, when a DataSource bean exists, a PcloudShardingRule
 * built from that data source. The rule is registered under its class's full name, so that
 * name-based lookup through SpringBeanUtils can find it.
 */
package cn.com.pc.cloud.starter.sharding.config;

import cn.com.pc.cloud.starter.core.util.SpringBeanUtils;

import javax.sql.DataSource;

import org.apache.shardingsphere.shardingjdbc.jdbc.core.datasource.ShardingDataSource;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Ordered after DataSourceAutoConfiguration so that the ConditionalOnBean check below can see a
 * DataSource defined there.
 */
@Configuration(proxyBeanMethods = false)
@AutoConfigureAfter(name = "org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration")
public class PcloudShardingAutoConfiguration {

    @Bean
    public SpringBeanUtils springBeanUtils() {
        return new SpringBeanUtils();
    }

    /**
     * 以类名注册，ShardingUtil按该名称获取
     */
    @Bean(name = "cn.com.pc.cloud.starter.sharding.config.PcloudShardingRule")
    @ConditionalOnBean(DataSource.class)
    public PcloudShardingRule pcloudShardingRule(DataSource dataSource) {
        // The cast requires the DataSource bean to be a ShardingDataSource, as the example
        // application's is; its runtime context supplies the table rules.
        return new PcloudShardingRule(((ShardingDataSource) dataSource).getRuntimeContext().getRule());
    }
}
