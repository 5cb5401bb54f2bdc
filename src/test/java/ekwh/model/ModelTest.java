package ekwh.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.miderex.emobility.ekwh.data.FavouriteCharger;
import com.miderex.emobility.ekwh.data.Session;
import com.miderex.emobility.ekwh.http.JSONEntity;

import ekwh.model.response.FavouritesResponse;
import ekwh.model.response.SearchResponse;
import ekwh.model.response.SessionResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The model rules the jobs rest on, checked through the code that builds and reads the models:
 * responses over JSON, favourites stored as JSON, and the local session rows.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    private static final String CHARGER = "{'name':'BER-1','street':'Invalidenstrasse 1','zipCode':'10115',"
            + "'city':'Berlin Mitte','gpsY':52.531,'gpsX':13.384,'distance':1.25,'provider':{'name':'Stadtwerke'},"
            + "'chargePoints':[{'name':'BER-1-2','status':'FREE','bookable':true,'plugTypes':'Type 2, Schuko'},"
            + "{'name':'BER-1-1','status':'OCCUPIED'}]}";

    private static JSONEntity json(String text) throws Exception {
        return JSONEntity.parseEntityContent(text.replace('\'', '"'));
    }

    private static List<String> names(Charger charger) {
        List<String> names = new ArrayList<>();
        for (ChargePoint chargePoint : charger.getChargePointList()) {
            names.add(chargePoint.getName());
        }
        return names;
    }

    @Test
    public void searchAndFavouritesResultsBecomeChargersWithPointsAndColour() throws Exception {
        SearchResponse search = new SearchResponse.Builder().entity(json("{'success':true,'count':60,'result':["
                + CHARGER + ","
                + "{'name':'RED','chargePoints':[{'name':'R1','status':'RESERVED'},{'name':'R2','status':'OUT_OF_ORDER'}]},"
                + "{'name':'GRAY','chargePoints':[{'name':'G1','status':'OUT_OF_ORDER'},{'name':'G2'}]},"
                + "{'name':'EMPTY'}]}")).build();

        Map<String, Charger> chargers = search.getChargerMap();
        assertEquals(Arrays.asList("BER-1", "RED", "GRAY"), new ArrayList<>(chargers.keySet()));
        Charger charger = chargers.get("BER-1");
        // charge points keep the array order; the first key is taken as the point after an EVSE lookup
        assertEquals(Arrays.asList("BER-1-2", "BER-1-1"), names(charger));
        assertEquals("BER-1-2", charger.getChargePointMap().keySet().iterator().next());
        assertEquals(ChargerColor.GREEN, charger.getColor());
        assertEquals(ChargerColor.RED, chargers.get("RED").getColor());
        assertEquals(ChargerColor.GRAY, chargers.get("GRAY").getColor());
        assertEquals(ChargerColor.GRAY, chargers.get("GRAY").getChargePoint("G2").getColor());
        // a typed name finds the point in any case and hands back the stored name
        assertTrue(charger.hasChargePoint("ber-1-2"));
        assertEquals("BER-1-2", charger.getChargePoint("ber-1-2").getName());
        assertTrue(charger.getChargePoint("BER-1-2").isAvailable());
        assertFalse(charger.getChargePoint("BER-1-1").isAvailable());
        assertFalse(charger.hasChargePoint("BER-1-3"));

        // a single favourite is kept even without points: its colour and provider must still be usable
        FavouritesResponse favourites = new FavouritesResponse.Builder()
                .entity(json("{'success':true,'result':{'name':'LONE','street':'Weg 2'}}")).build();
        Charger lone = favourites.getCharger("LONE");
        assertEquals(ChargerColor.GRAY, lone.getColor());
        assertTrue(lone.getChargePointList().isEmpty());
        assertNull(lone.getProvider().getName());
        assertEquals("-", lone.getDistanceString());
    }

    @Test
    public void chargerSurvivesToJsonFavouriteAndSerialization() throws Exception {
        Charger original = new SearchResponse.Builder().entity(json("{'result':[" + CHARGER + "]}")).build()
                .getCharger("BER-1");
        // the charge point map is built on first use and not serialized: built here, the copy must build it again
        original.getChargePointMap();

        Charger favourite = new FavouriteCharger(original).getCharger();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(original);
        Charger copied = (Charger) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

        for (Charger charger : Arrays.asList(favourite, copied)) {
            assertEquals("BER-1", charger.getName());
            assertEquals("10115 Berlin Mitte", charger.getZipCodeAndCity());
            assertEquals(52.531, charger.getLatitudeY(), 0);
            assertEquals(13.384, charger.getLongitudeX(), 0);
            assertEquals(Arrays.asList("BER-1-2", "BER-1-1"), names(charger));
            assertEquals(ChargerColor.GREEN, charger.getColor());
            assertEquals("Stadtwerke", charger.getProvider().getName());
            assertTrue(charger.getChargePoint("BER-1-2").isBookable());
            assertEquals("Type 2, Schuko", charger.getChargePoint("BER-1-2").getPlugTypes());
        }
    }

    @Test
    public void sessionConvertsToLocalRowAndBack() throws Exception {
        ChargingSession fromServer = new SessionResponse.Builder().entity(json("{'success':true,'session':{"
                + "'id':'S-1','chargePointName':'BER-1-1','duration':'00:42:10','consumption':'7.35',"
                + "'status':'CHARGING','terminated':false,'profile':'LOAD_MANAGED','departure':1718006400000,"
                + "'charger':" + CHARGER + "}}")).build().getChargingSession();
        assertFalse(fromServer.isTerminated());
        assertEquals(Profile.LOAD_MANAGED, fromServer.getProfile());
        assertEquals(new Date(1718006400000L), fromServer.getDeparture());

        Session row = Session.getSession(fromServer);
        assertEquals("S-1", row.getId());
        assertEquals("Invalidenstrasse 1", row.getStreet());
        assertEquals("10115 Berlin Mitte", row.getZipAndCity());

        ChargingSession rebuilt = Session.getChargingSession(row, true);
        assertTrue(rebuilt.isTerminated());
        assertFalse(Session.getChargingSession(row, false).isTerminated());
        assertEquals("S-1", rebuilt.getId());
        assertEquals("BER-1-1", rebuilt.getChargePointName());
        assertEquals("00:42:10", rebuilt.getDuration());
        assertEquals("7.35", rebuilt.getConsumption());
        assertEquals("7.35", rebuilt.getConsumptionPlain());
        assertEquals("CHARGING", rebuilt.getStatus());
        assertEquals("Invalidenstrasse 1", rebuilt.getCharger().getStreet());
        assertEquals("10115", rebuilt.getCharger().getZipCode());
        assertEquals("Berlin Mitte", rebuilt.getCharger().getCity());
        assertEquals("10115 Berlin Mitte", rebuilt.getCharger().getZipCodeAndCity());
        assertNull(rebuilt.getProfile());
        assertNull(rebuilt.getDeparture());
    }

    @Test
    public void missingKeysGiveNullWhereCallersCheckForNull() throws Exception {
        // no "session" at all: SessionResponse wraps a null entity
        ChargingSession none = new SessionResponse.Builder().entity(json("{'success':true}")).build()
                .getChargingSession();
        assertNull(none.getId());
        assertNull(none.getCharger());
        assertNull(none.getProfile());
        assertNull(none.getDeparture());
        assertFalse(none.isTerminated());
        assertNull(Session.getSession(none).getStreet());

        ChargingSession bare = new SessionResponse.Builder()
                .entity(json("{'session':{'id':'S-2','profile':'UNKNOWN'}}")).build().getChargingSession();
        assertNull(bare.getCharger());
        assertNull(bare.getProfile());

        Charger charger = new Charger(json("{'name':'X'}"));
        assertNull(charger.getSupplement());
        assertNull(charger.getChargePoint("any"));
        assertNull(charger.getLatitudeY());

        // missing constraints (and a missing value in them) read as null, not as an exception
        Credentials credentials = new Credentials(json("{'contractId':'C-1'}"));
        assertNull(credentials.getConstraints().getChargingCurrent());
        assertNull(new Credentials(json("{'constraints':{}}")).getConstraints().getChargingCurrent());
    }
}
