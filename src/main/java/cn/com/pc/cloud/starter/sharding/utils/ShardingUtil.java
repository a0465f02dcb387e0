/*
 * Narrows and computes physical table names for sharded tables. filterTablesByShardingDateTimeRang
 * turns a Guava date range into numbers in a ShardingDateTimeRang's format, reads the date digits
 * out of each table name and drops out-of-range tables in place. The lookups fetch the
 * PcloudShardingRule bean from Spring and key its maps by the entity's logical table name from
 * EntityHelper. The tryConvert methods turn raw range or collection values into Dates by trying
 * several DateUtils formats.
 */
package cn.com.pc.cloud.starter.sharding.utils;

import cn.com.pc.cloud.starter.core.util.DateUtils;
import cn.com.pc.cloud.starter.core.util.SpringBeanUtils;
import cn.com.pc.cloud.starter.sharding.config.PcloudShardingRule;

import com.google.common.collect.BoundType;
import com.google.common.collect.Range;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.shardingsphere.core.strategy.route.ShardingStrategy;
import org.apache.shardingsphere.core.strategy.route.value.ListRouteValue;
import org.apache.shardingsphere.core.strategy.route.value.RouteValue;
import org.apache.shardingsphere.underlying.common.config.properties.ConfigurationProperties;
import org.apache.shardingsphere.underlying.common.config.properties.ConfigurationPropertyKey;

import tk.mybatis.mapper.mapperhelper.EntityHelper;

public class ShardingUtil {
    /**
     * Exclusive end index for substring(1, subEnd) on a match that starts with an underscore: 5, 7
     * and 9 keep 4, 6 and 8 digits.
     */
    public static final int YEAR_SUBEND = 5;
    public static final int YEAR_MONTH_SUBEND = 7;
    public static final int YEAR_MONTH_DAY_SUBEND = 9;

    /**
     * Date digits followed by another underscore and a number, found anywhere in the name.
     */
    public static final String YEAR_PATTERN = "_[0-9]{4}_[0-9]+";
    public static final String YEAR_MONTH_PATTERN = "_[0-9]{6}_[0-9]+";
    public static final String YEAR_MONTH_DAY_PATTERN = "_[0-9]{8}_[0-9]+";

    public static final String YEAR_END_PATTERN = "_[0-9]{4}$";
    public static final String YEAR_MONTH_END_PATTERN = "_[0-9]{6}$";
    public static final String YEAR_MONTH_DAY_END_PATTERN = "_[0-9]{8}$";

    /**
     * 按日期区间过滤可用的实际表名（在原集合上修改）
     * @param createAtRange 日期区间，为null时不过滤
     * @param availableTargetNames 可用的实际表名
     * @param shardingDateTimeRang 表名中日期部分的格式
     */
    public static void filterTablesByShardingDateTimeRang(Range<Date> createAtRange, Collection<String> availableTargetNames, ShardingDateTimeRang shardingDateTimeRang) {
        // A null range leaves the collection untouched; bound types are not read, so each endpoint
        // is compared inclusively.
        if(createAtRange != null){
            Integer lowerEndPoint = null;
            if(createAtRange.hasLowerBound()){
                lowerEndPoint = DateUtils.getDate2Number(createAtRange.lowerEndpoint(),shardingDateTimeRang.getDateFormat());
            }
            Integer upperEndPoint = null;
            if(createAtRange.hasUpperBound()){
                upperEndPoint = DateUtils.getDate2Number(createAtRange.upperEndpoint(),shardingDateTimeRang.getDateFormat());
            }
            filterTablesByRange(availableTargetNames,lowerEndPoint,upperEndPoint,shardingDateTimeRang);
        }
    }

    private static void filterTablesByRange(Collection<String> availableTargetNames, Integer lowerEndPoint, Integer upperEndPoint,ShardingDateTimeRang shardingDateTimeRang) {
        String pattern = shardingDateTimeRang.getDatetimeRegexPattern();
        int subEnd = shardingDateTimeRang.getSubEnd();

        // Remembers one name before removing so the collection can be refilled; an empty
        // collection makes get() throw NoSuchElementException.
        String tableName = availableTargetNames.stream().findAny().get();
        // A range with no bounds keeps every table.
        if(lowerEndPoint != null || upperEndPoint != null){
            // With YEAR_MONTH, lower 202303 and upper 202305, t_202302_0 gives 202302 and is
            // removed, while t_202304_1 gives 202304 and stays. A name the pattern cannot find
            // throws from extractDateNum and aborts the filter.
            availableTargetNames.removeIf(table -> {
                Integer dateNum = ShardingUtil.extractDateNum(table,pattern,subEnd);
                boolean notRemove = true;
                if(lowerEndPoint != null){
                    notRemove = lowerEndPoint <= dateNum;
                }
                if(upperEndPoint != null){
                    // The upper check is skipped only when lower, upper and the table's number are
                    // all equal, and that table has already passed the lower check.
                    if(!upperEndPoint.equals(lowerEndPoint) || !upperEndPoint.equals(dateNum)){
                        notRemove &= dateNum <= upperEndPoint;
                    }
                }
                return !notRemove;
            });
        }

        // 至少保留一张表
        if(availableTargetNames.isEmpty()){
            availableTargetNames.add(tableName);
        }
    }


    private static Integer extractDateNum(String tableName, String pattern, int subEnd){
        // The pattern is compiled on each call; find(1) resets the matcher and searches from index
        // 1, so a match cannot begin at the first character.
        Matcher matcher = Pattern.compile(pattern).matcher(tableName);
        if (matcher.find(1)) {
            // Drops the leading underscore and keeps the date digits; for example, the match
            // "_202305_3" with subEnd 7 gives 202305.
            return Integer.parseInt(matcher.group().substring(1, subEnd));
        } else throw new RuntimeException("available table name error");
    }


    /**
     *  内部还有含有"`"号
     * @param tableClazz
     * @return
     */
    @Deprecated
    public static Set<String> getActualTableNameByLogicTable(Class<?> tableClazz){
        // The bean is looked up by the class's full name. Names come back as stored in the rule
        // map and are sorted in a TreeSet.
        PcloudShardingRule pcloudShardingRule = (PcloudShardingRule)SpringBeanUtils.getBean(PcloudShardingRule.class.getName());
        return new TreeSet<>(pcloudShardingRule.getShardingRuleMap().get(EntityHelper.getEntityTable(tableClazz).getName()));
    }

    /**
     * 获取实际表名,去除掉了"`"号
     * @param tableClazz
     * @return
     */
    public static Set<String> getActualTableNameByLogicTableTrim(Class<?> tableClazz){
        PcloudShardingRule pcloudShardingRule = (PcloudShardingRule)SpringBeanUtils.getBean(PcloudShardingRule.class.getName());
        // Same lookup as above, with every backtick removed and the names sorted in a new TreeSet.
        return pcloudShardingRule.getShardingRuleMap().get(EntityHelper.getEntityTable(tableClazz).getName()).stream().map(t-> t.replace("`","")).collect(Collectors.toCollection(TreeSet::new));
    }

    /**
     * 根据分片键的值计算实际表名
     * @param tableClazz
     * @param columnNameValueMaps 分片列名与值
     * @return
     */
    public static Collection<String> getActualTableNameByShardingKeyValue(Class<?> tableClazz, Map<String,? extends Comparable<?>> columnNameValueMaps){
        // Stays an empty set when no PcloudShardingRule bean is returned.
        Collection<String> targetNames = new HashSet<>();
        String logicTableName = EntityHelper.getEntityTable(tableClazz).getName();
        PcloudShardingRule pcloudShardingRule = (PcloudShardingRule)(SpringBeanUtils.getBean(PcloudShardingRule.class.getName()));
        if(pcloudShardingRule != null){
            Map<String, ShardingStrategy> shardingStrategyMap = pcloudShardingRule.getShardingStrategyMap();
            // 构建availableTargetNames
            Set<String> availableTargetNames = pcloudShardingRule.getShardingRuleMap().get(logicTableName).stream().map(tableName->tableName.substring(1,tableName.length()-1)).collect(Collectors.toSet());
            ShardingStrategy shardingStrategy = shardingStrategyMap.get(logicTableName);

            Collection<RouteValue> shardingValues = new LinkedHashSet<>();
            // 构建shardingValues
            for(String columnName : columnNameValueMaps.keySet()){
                Comparable<?> value = columnNameValueMaps.get(columnName);
                Collection<Comparable<?>> values = new HashSet<>();
                values.add(value);
                ListRouteValue<?> listRouteValue = new ListRouteValue<>(columnName,logicTableName,values);
                shardingValues.add(listRouteValue);
            }

            Properties properties = new Properties();
            // Enables the allow-range-query-with-inline-sharding property for this call only,
            // through a fresh Properties object.
            properties.setProperty(ConfigurationPropertyKey.ALLOW_RANGE_QUERY_WITH_INLINE_SHARDING.getKey(), Boolean.TRUE.toString());
            targetNames = shardingStrategy.doSharding(availableTargetNames,shardingValues,new ConfigurationProperties(properties));
        }

        return targetNames;
    }

    /**
     * 尝试解析区间范围
     *
     * 注意区间区分为[]闭合和()开区间
     * @param rowRanges
     * @return
     */
    public static Range<Date> tryConvertRangeToDateRange(Range<?> rowRanges){
        // Returns null for a null range. A range with no bounds also ends as null, since none of
        // the branches below is taken.
        if(rowRanges == null){
            return null;
        }

        Range<Date> dateRange = null;
        Object lowerObj = null;
        Object upperObj = null;

        BoundType lowerBoundType = BoundType.CLOSED;
        BoundType upperBoundType = BoundType.CLOSED;

        if(rowRanges.hasLowerBound()){
            lowerBoundType = rowRanges.lowerBoundType();
            lowerObj = rowRanges.lowerEndpoint();
        }
        if(rowRanges.hasUpperBound()){
            upperObj = rowRanges.upperEndpoint();
            upperBoundType = rowRanges.upperBoundType();
        }

        // If either endpoint is already a Date, the range is returned as is, without converting
        // the other endpoint.
        if(lowerObj instanceof Date || upperObj instanceof Date){
            return (Range<Date>)rowRanges;
        }

        // tryConvertDate gives null for a missing endpoint or for text that no format accepts.
        Date lowerDate = tryConvertDate(lowerObj);
        Date upperDate = tryConvertDate(upperObj);

        // Bound types carry over to the Date range. Two bounds pick one of four Guava factories,
        // and one bound picks atLeast/greaterThan or atMost/lessThan; for example, lower OPEN with
        // upper CLOSED gives Range.openClosed.
        if(lowerObj != null && upperObj != null){
            if(lowerBoundType == BoundType.CLOSED && upperBoundType == BoundType.CLOSED){
                dateRange = Range.closed(lowerDate,upperDate);
            }else if(lowerBoundType == BoundType.OPEN && upperBoundType == BoundType.CLOSED){
                dateRange = Range.openClosed(lowerDate,upperDate);
            }else if(lowerBoundType == BoundType.CLOSED && upperBoundType == BoundType.OPEN){
                dateRange = Range.closedOpen(lowerDate,upperDate);
            }else {
                dateRange = Range.open(lowerDate,upperDate);
            }
        }else if(lowerObj != null) {
            if(lowerBoundType == BoundType.CLOSED){
                dateRange = Range.atLeast(lowerDate);
            }else {
                dateRange = Range.greaterThan(lowerDate);
            }
        }else if(upperObj != null){
            if(upperBoundType == BoundType.CLOSED){
                dateRange = Range.atMost(upperDate);
            }else {
                dateRange = Range.lessThan(upperDate);
            }
        }

        return dateRange;
    }

    public static Collection<Date> tryConvertCollectionToDateCollection(Collection<?> collection){
        try {
            if(collection == null){
                return null;
            }
            // Only the first element is checked; if it is a Date, the collection is returned as
            // is. An empty collection makes next() throw NoSuchElementException, and the catch
            // then returns an empty list.
            Object next = collection.iterator().next();
            if(next instanceof Date){
                return (Collection<Date>)collection;
            }else {
                // Elements that no format parses become null in the resulting list.
                return collection.stream().map(ShardingUtil::tryConvertDate).collect(Collectors.toList());
            }
        } catch (Exception e) {
            // 可能类型转比较报错，该处直接循环转换
            return collection.stream().map(ShardingUtil::tryConvertDate).collect(Collectors.toList());
        }
    }

    private static Date tryConvertDate(Object obj){
        Date date = null;
        if(obj != null){
            // Formats are tried in order on the value's toString(): YYYYMMDD, then YYYYMMDDHHMMSS,
            // then YYYYMMDDHHMMSS_SSS. The first non-null parse wins, and the last attempt's
            // result is returned whether or not it is null.
            date = DateUtils.dateFormatWithoutException(obj.toString(), DateUtils.DateFormat.YYYYMMDD);
            if(date != null){
                return date;
            }

            date = DateUtils.dateFormatWithoutException(obj.toString(), DateUtils.DateFormat.YYYYMMDDHHMMSS);
            if(date != null){
                return date;
            }

            date = DateUtils.dateFormatWithoutException(obj.toString(), DateUtils.DateFormat.YYYYMMDDHHMMSS_SSS);
        }
        return date;
    }
}
