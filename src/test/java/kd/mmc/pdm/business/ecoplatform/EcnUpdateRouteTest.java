/*
 * Runs job J26 on a seeded change bill and checks, through the in-memory store, how route 600 was
 * edited and which new route was made and linked back to the bill and its change route record. A
 * second test clears the name of a new route on the reloaded bill and calls execUpdate directly to
 * see it refused. The ops helper flattens a route's process rows into one string so a whole route
 * compares in one assertion, and it reuses the date formatter of EcnUpdateBomTest.
 */
package kd.mmc.pdm.business.ecoplatform;

import static example.Start.seed;
import static kd.mmc.pdm.business.ecoplatform.EcnUpdateBomTest.day;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import example.Start;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.impl.MemStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** J26: a change bill applied to routes (ECNUpdateRouteBusiness.execUpdate). */
class EcnUpdateRouteTest {

    /** "operationno:worktime:validFrom-validTo" in row order, dates as yyMMdd.HHmmss ("open" for 2999). */
    static String ops(DynamicObject route) {
        // Rows are read in their stored order, so the expected strings also assert the order the
        // update leaves them in.
        return route.getDynamicObjectCollection("processentry").stream()
            .map(e -> e.getString("operationno") + ":" + e.get("worktime") + ":" + day(e, "entryvaliddate") + "-"
                + day(e, "entryinvaliddate"))
            .collect(Collectors.joining(" "));
    }

    @Test
    void j26EditsOneRouteAndCreatesAnother() throws Exception {
        // seed reads the JSON fixture; Start.run loads it and runs J26, and every later check
        // reads the results back from MemStore.
        Start.run("J26", seed("j26_ecnroute.json"));
        // 10 closed, 15 added, 20 closed and replaced by worktime 6; rows sorted by operation number
        assertEquals("10:5:260101.000000-261214.235959 15:3:261215.000000-open 20:8:260101.000000-261214.235959 "
            + "20:6:261215.000000-open", ops(MemStore.get("pdm_route", 600L)));
        DynamicObject route = MemStore.get("pdm_route", 600L);
        // The process sequence entry keeps its name through the update.
        assertEquals("Main line", route.getDynamicObjectCollection("entryentity").get(0).getString("processseqname"));
        // the replaced 20 keeps the old row as its source
        assertEquals(6002L, route.getDynamicObjectCollection("processentry").get(3).getLong("srcopentryid"));
        // The new route is the first pdm_route whose id is not 600; findFirst().get() throws
        // NoSuchElementException if the run made none.
        DynamicObject created = MemStore.all("pdm_route").stream().filter(r -> r.getLong("id") != 600L).findFirst().get();
        // Name and status are checked together as one string with a space between them.
        assertEquals("Valve route C", created.getString("name") + " " + created.getString("status"));
        assertEquals("10:12:261215.000000-open 20:4:261215.000000-open", ops(created));
        // The new route's id must be written both into change route record 851 and into the second
        // product row of bill 910.
        assertEquals(created.getPkValue(), MemStore.get("pdm_ecoroute", 851L).get("routeid"));
        assertEquals(created.getPkValue(), MemStore.get("pdm_bom_eco", 910L).getDynamicObjectCollection("pentry").get(1)
            .getDynamicObject("pentryroute").getPkValue());
    }

    @Test
    void aNewRouteWithoutNameIsRefused() throws Exception {
        JSONObject seed = seed("j26_ecnroute.json");
        // The run first fills the store, so that loadSingle below finds bill 910.
        Start.run("J26", seed);
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(910L, "pdm_bom_eco");
        // Only the second product row (index 1) loses its route name; the rest of the bill is as
        // the run left it.
        bill.getDynamicObjectCollection("pentry").get(1).set("pentryroutename", "");
        KDBizException e = assertThrows(KDBizException.class, () -> ECNUpdateRouteBusiness.getInstance().execUpdate(bill));
        // The message must carry both the code ECR-001 and the text "3"; on failure the assertion
        // prints the whole message.
        assertTrue(e.getMessage().contains("ECR-001") && e.getMessage().contains("3"), e.getMessage());
    }
}
