/*
 * Checks an engineering change's implementation time against the validity window of routing
 * process entries and returns a localized error text, or an empty string when every check passes.
 * The first checkValidData overload builds an ActTimeRouteBean from an ECO route entry row and
 * hands it to the second, which branches on entry mode and bill status. For bills with status "C",
 * it loads current valid and expiry dates from pdm_route through getRouteEntryData. For other
 * statuses, it compares only against the pre-change dates carried in the bean. Failed checks
 * append to one message, so several failures come back concatenated.
 */
package kd.mmc.pdm.business.ecoplatform;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

/**
 * 工程变更：校验实施时间是否大于工艺路线的失效日期
 *
 */
public class ActTimeRouteValidataBusiness {
  /**
   * Shared instance created lazily by getInstance; the class has no other fields, so each check
   * depends only on its arguments and the queried route data.
   */
  private static ActTimeRouteValidataBusiness business;

  /**
   * Creates the instance on the first call and returns that same object on later calls.
   */
  public static ActTimeRouteValidataBusiness getInstance() {
    if (business == null) {
      business = new ActTimeRouteValidataBusiness();
    }
    return business;
  }

  /**
   * @param actTime 实施时间
   * @param ecoRouteEntry 工程变更工序计划转路线分录
   * @param ecoBillNumber 工程变更单编码
   * @param ecoBillId 工程变更单ID
   * @param billStatus 工程变更单状态
   * @return 校验失败的提示信息，校验通过时为空串
   */
  public String checkValidData(Date actTime, DynamicObject ecoRouteEntry, String ecoBillNumber,
      Long ecoBillId, String billStatus) {
    // A missing entry or implementation time counts as passing, not as an error.
    if (ecoRouteEntry == null || actTime == null) {
      return "";
    }
    // The constructor receives, in this order, the time, the entry's valid and expiry dates, its
    // old and new process entry IDs, the bill ID and number, the entry mode, the status, the
    // operation number and the parent string.
    ActTimeRouteBean bean =
        new ActTimeRouteBean(actTime, ecoRouteEntry.getDate("entryvaliddate"),
            ecoRouteEntry.getDate("entryinvaliddate"),
            ecoRouteEntry.getLong("oldprocessentryid"),
            ecoRouteEntry.getLong("newprocessentryid"),
            ecoBillId, ecoBillNumber, ecoRouteEntry.getString("entrymode"), billStatus,
            ecoRouteEntry.getString("operationno"),
            ecoRouteEntry.getString("parent"));
    return checkValidData(bean);
  }

  public String checkValidData(ActTimeRouteBean bean) {
    String entrymode = bean.getEntryMode();
    // Mode "C" returns before any query or comparison.
    if ("C".equals(entrymode)) {
      // 序列父件新增则不存在
      return "";
    }
    // IDs gathered here are the only ones looked up in pdm_route; the after-entry ID joins only in
    // mode "B" and only when PlatformUtils.isNullLong does not flag it.
    Set<Long> routeEntryIdset = new HashSet<>(16);
    Long routeAfterEntryId = 0L;
    if ("B".equals(bean.getEntryMode())) {
      // 序列新行
      routeAfterEntryId = bean.getRouteEntryAfterId();
      if (!PlatformUtils.isNullLong(routeAfterEntryId)) {
        routeEntryIdset.add(routeAfterEntryId);
      }
    }
    Long routeEntryId = bean.getRouteEntryId();
    routeEntryIdset.add(routeEntryId);
    StringBuilder message = new StringBuilder();
    Date actTime = bean.getActtime();
    String ecoBillNumber = bean.getEcoBillNumber();
    Long ecoBillId = bean.getEcoBillId();
    String opParent = bean.getOpParent();
    String operationNo = bean.getOperationNo();
    // Times in messages are printed to the second in this pattern.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    // Status "C" is matched case-insensitively; it selects the branch that reads the route's
    // current dates from the database.
    if ("C".equalsIgnoreCase(bean.getBillStatus())) {
      // 审核后
      Map<Long, Map<String, Object>> routeMap = getRouteEntryData(routeEntryIdset);
      if ("B".equals(entrymode)) {
        // 新增
        // 大于 下级父件的失效时间
        Map<String, Object> entryRouteAfter = routeMap.get(routeAfterEntryId);
        // A time equal to the after-entry's expiry passes; only a strictly later time fails, and a
        // missing row or expiry skips the check.
        if (entryRouteAfter != null && entryRouteAfter.get("entryinvaliddate") != null) {
          Date routeentryInvaliddate = (Date) entryRouteAfter.get("entryinvaliddate");
          if (actTime.compareTo(routeentryInvaliddate) > 0) {
            message.append(
                String.format(
                    ResManager.loadKDString(
                        "工程变更单“%1$s”下工序信息分录的工序序列“%2$s”、工序号“%3$s”的实施时间“%4$s”不能大于工艺路线工序分录行的失效时间“%5$s”。",
                        "ActTimeRouteValidataBusiness_1", "mmc-pdm-business", new Object[0]),
                    ecoBillNumber, opParent, operationNo, sdf.format(actTime),
                    sdf.format(routeentryInvaliddate)));
          }
        }
        // 小于当前工序的生效时间
        Map<String, Object> entryRouteBefore = routeMap.get(routeEntryId);
        if (entryRouteBefore != null && entryRouteBefore.get("entryvaliddate") != null) {
          Date routeEntryValiddate = (Date) entryRouteBefore.get("entryvaliddate");
          // Here equality also fails: a valid date of 10:00:00 rejects an implementation time of
          // 10:00:00 and accepts 10:00:01.
          if (actTime.compareTo(routeEntryValiddate) <= 0) {
            message.append(String.format(
                ResManager.loadKDString(
                    "工程变更单“%1$s”下工序信息分录的工序序列“%2$s”、工序号“%3$s”的实施时间“%4$s”不能小于等于工艺路线工序分录行的生效时间“%5$s”。",
                    "ActTimeRouteValidataBusiness_2", "mmc-pdm-business", new Object[0]),
                ecoBillNumber, opParent, operationNo, sdf.format(actTime),
                sdf.format(routeEntryValiddate)));
          }
        }
      } else if ("E".equals(entrymode)) {
        // 修改的
        Map<String, Object> entryRoute = routeMap.get(routeEntryId);
        // Returns at once with only this message, so the later checks never read fields from a
        // missing row.
        if (entryRoute == null) {
          message.append(String.format(ResManager.loadKDString(
              "工程变更单“%1$s”下工序信息分录的工序序列“%2$s”、工序号“%3$s”对应的工艺路线工序分录的ID“%4$s”在工艺路线中已不存在,请检查。",
              "ActTimeRouteValidataBusiness_3", "mmc-pdm-business", new Object[0]), ecoBillNumber,
              opParent, operationNo, routeEntryId));
          return message.toString();
        }
        // 小于等于当前工序的生效时间
        Date routeEntryValiddate = (Date) entryRoute.get("entryvaliddate");
        if (actTime.compareTo(routeEntryValiddate) <= 0) {
          message.append(String.format(
              ResManager.loadKDString(
                  "工程变更单“%1$s”下工序信息分录的工序序列“%2$s”、工序号“%3$s”的实施时间“%4$s”不能小于等于工艺路线工序分录行的生效时间“%5$s”。",
                  "ActTimeRouteValidataBusiness_2", "mmc-pdm-business", new Object[0]),
              ecoBillNumber, opParent, operationNo, sdf.format(actTime),
              sdf.format(routeEntryValiddate)));
        }
        // The lookup covers the queried entry IDs, excludes this bill's ID and passes "B"; a null
        // or empty bill number decides which expiry date bounds the time below.
        String otherEcnBillNo = EcoRouteUtils.getAduitEcnBill(routeEntryIdset, ecoBillId, "B");
        if (otherEcnBillNo == null || "".equals(otherEcnBillNo)) {
          // 没有其它工程变更单 实施时间不能大于修改前
          Date entryInValidDate = bean.getEcnInValiddate();
          // As in the pre-audit branch, a missing pre-change expiry date skips this check.
          if (entryInValidDate != null && actTime.compareTo(entryInValidDate) > 0) {
            message.append(String.format(
                ResManager.loadKDString(
                    "工程变更单“%1$s”下工序信息分录的工序序列“%2$s”、工序号“%3$s”的实施时间“%4$s”不能大于工艺路线工序分录行修改前失效时间“%5$s”。",
                    "ActTimeRouteValidataBusiness_4", "mmc-pdm-business", new Object[0]),
                ecoBillNumber, opParent, operationNo, sdf.format(actTime),
                sdf.format(entryInValidDate)));
          }
        } else {
          // 小于当前工序的失效时间
          if (entryRoute != null && entryRoute.get("entryinvaliddate") != null) {
            Date routeEntryInValiddate = (Date) entryRoute.get("entryinvaliddate");
            // With a bill number found, the route's current expiry is the bound; a missing expiry
            // skips the check.
            if (actTime.compareTo(routeEntryInValiddate) > 0) {
              message.append(String.format(
                  ResManager.loadKDString(
                      "工程变更单“%1$s”下工序信息分录的工序序列“%2$s”、工序号“%3$s”的实施时间“%4$s”不能大于工艺路线工序分录行的失效时间“%5$s”。",
                      "ActTimeRouteValidataBusiness_1", "mmc-pdm-business", new Object[0]),
                  ecoBillNumber, opParent, operationNo, sdf.format(actTime),
                  sdf.format(routeEntryInValiddate)));
            }
          }
        }
      } else if ("A".equals(entrymode)) {
        // 删除的
        // 大于当前工序的失效时间
        Map<String, Object> entryRoute = routeMap.get(routeEntryId);
        if (entryRoute != null && entryRoute.get("entryinvaliddate") != null) {
          Date routeEntryInValiddate = (Date) entryRoute.get("entryinvaliddate");
          // The time is compared against the value PlatformUtils.addSecond returns for the expiry
          // and 1, while the message still prints the unadjusted expiry.
          if (actTime.compareTo(PlatformUtils.addSecond(routeEntryInValiddate, 1)) > 0) {
            message.append(String.format(
                ResManager.loadKDString(
                    "工程变更单“%1$s”下工序信息分录的工序序列“%2$s”、工序号“%3$s”的实施时间“%4$s”不能大于工艺路线工序分录行的失效时间“%5$s”。",
                    "ActTimeRouteValidataBusiness_1", "mmc-pdm-business", new Object[0]),
                ecoBillNumber, opParent, operationNo, sdf.format(actTime),
                sdf.format(routeEntryInValiddate)));
          }
        }
      }
    } else {
      // 审核前
      // 不能大于工艺路线中修改前的失效时间
      Date entryInValidDate = bean.getEcnInValiddate();
      // Every mode reaching this branch checks this bound; a later time fails, an equal one
      // passes, and a null pre-change expiry skips it.
      if (entryInValidDate != null && actTime.compareTo(entryInValidDate) > 0) {
        message.append(String.format(
            ResManager.loadKDString(
                "工程变更单“%1$s”下工序信息分录的工序序列“%2$s”、工序号“%3$s”的实施时间“%4$s”不能大于工艺路线工序分录行修改前失效时间“%5$s”。",
                "ActTimeRouteValidataBusiness_4", "mmc-pdm-business", new Object[0]),
            ecoBillNumber, opParent, operationNo, sdf.format(actTime),
            sdf.format(entryInValidDate)));
      }
      if ("B".equals(entrymode)) {
        // 不能小于工艺路线中的修改前的生效时间
        Date entryValidDate = bean.getEcnValiddate();
        // Only a strictly earlier time fails, so a time equal to the pre-change valid date passes,
        // unlike the audited check at the same boundary.
        if ((entryValidDate != null) && actTime.compareTo(entryValidDate) < 0) {
          message.append(String.format(
              ResManager.loadKDString(
                  "工程变更单“%1$s”下工序信息分录的工序序列“%2$s”、工序号“%3$s”的实施时间“%4$s”不能小于工艺路线工序分录行修改前生效时间“%5$s”。",
                  "ActTimeRouteValidataBusiness_5", "mmc-pdm-business", new Object[0]),
              ecoBillNumber, opParent, operationNo, sdf.format(actTime),
              sdf.format(entryValidDate)));
        }
      }
    }
    // Messages are joined with no separator; an empty result means the time passed every check
    // that ran.
    return message.toString();
  }

  /**
   * 根据工艺路线工序分录ID查询生效和失效时间
   */
  private Map<Long, Map<String, Object>> getRouteEntryData(Set<Long> routeEntryIdSet) {
    // With no IDs there is nothing to filter on, so no query is issued.
    if (routeEntryIdSet.isEmpty()) {
      return Collections.emptyMap();
    }
    // Query key built from the class name plus the method name.
    final String algoKey = ActTimeRouteValidataBusiness.class.getName() + "getRouteEntryData";
    Map<Long, Map<String, Object>> dataMap =
        new HashMap<Long, Map<String, Object>>(routeEntryIdSet.size());
    // Filters on the process entry sub-entity ID, so each result row is one matching process entry
    // rather than one route.
    QFilter filter = new QFilter("processentry.id", "in", routeEntryIdSet);
    QFilter[] qFilters = new QFilter[] {filter};
    String selectProperties =
        "processentry.id as entryid,processentry.entryvaliddate entryvaliddate ,"
            + "processentry.entryinvaliddate entryinvaliddate";
    // Try-with-resources closes the DataSet even if reading a row throws.
    try (DataSet ds = QueryServiceHelper.queryDataSet(algoKey, "pdm_route",
        selectProperties, qFilters, "id");) {
      while (ds.hasNext()) {
        Row arow = ds.next();
        Long entryId = arow.getLong("entryid");
        Map<String, Object> routeMap = new HashMap<String, Object>(16);
        routeMap.put("entryvaliddate", arow.getDate("entryvaliddate"));
        routeMap.put("entryinvaliddate", arow.getDate("entryinvaliddate"));
        // Each entry ID maps to its own pair of dates; if an ID appeared in two rows, the later
        // row would replace the earlier.
        dataMap.put(entryId, routeMap);
      }
    }
    return dataMap;

  }
}
