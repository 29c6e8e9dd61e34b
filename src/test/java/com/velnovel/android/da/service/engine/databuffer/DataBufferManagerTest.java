package com.velnovel.android.da.service.engine.databuffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.velnovel.android.da.DeviceHost;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.CarrierEnum;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferCheckInResponse;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferRedeemResponse;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.DataBufferRegistrationResponse;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.StoreItem;
import com.velnovel.android.da.common.sdk.enums.AsyncMessageEnum;
import com.velnovel.android.da.common.sdk.implementation.Callback;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The data buffer jobs, asked through IAsyncService as the screens ask, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DataBufferManagerTest {

    private static final String PHONE = "13800138000";

    private DeviceHost host;
    private final List<Message> answers = new ArrayList<Message>();

    @Before
    public void boot() throws Exception {
        host = DeviceHost.boot();
        Callback.getInstance().setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                answers.add(Message.obtain(message));
            }
        });
    }

    @After
    public void shutdown() {
        host.shutdown();
    }

    /** Waits for the next answer of the given kind and returns what it carries. */
    @SuppressWarnings("unchecked")
    private <T> T next(AsyncMessageEnum kind) {
        for (int i = 0; i < 10; i++) {
            for (Message message : answers) {
                if (message.what == kind.toMessageCode()) {
                    answers.remove(message);
                    return (T) message.obj;
                }
            }
            host.settle();
        }
        throw new AssertionError("No " + kind + " answer");
    }

    private String stored(String key) throws Exception {
        return host.sync.fetchPreference(key, null);
    }

    private DataBufferRegistrationResponse verifyAndRegister(String code) throws Exception {
        host.async.verifyPhoneNumberToDataBuffer(PHONE, "86", CarrierEnum.ChinaMobile, Callback.getInstance());
        DataBufferRegistrationResponse verified = next(AsyncMessageEnum.DataBufferRegistrationResponse);
        assertEquals(1, verified.getRegistrationState());
        host.async.registerPhoneNumberToDataBuffer(code == null ? host.backend.getVerificationCode(PHONE) : code, false,
                Callback.getInstance());
        return next(AsyncMessageEnum.DataBufferRegistrationResponse);
    }

    @Test
    public void registeringCheckingInAndRedeemingChangeTheStoredBalance() throws Exception {
        DataBufferRegistrationResponse registered = verifyAndRegister(null);
        assertEquals(4, registered.getRegistrationState());
        assertEquals("true", stored("data_buffer_phone_number_verified"));
        host.settle();
        assertEquals("0", stored("data_buffer_balance"));

        host.async.doDataBufferCheckIn(Callback.getInstance());
        DataBufferCheckInResponse checkIn = next(AsyncMessageEnum.DataBufferCheckInResponse);
        assertEquals(1, checkIn.getCheckInState());
        assertEquals("1", stored("checkin_count"));
        host.async.collectDataBufferBonus(Callback.getInstance());
        next(AsyncMessageEnum.DataBufferCollectBonusResponse);
        assertEquals("10", stored("data_buffer_balance"));

        host.async.doDataBufferCheckIn(Callback.getInstance());
        DataBufferCheckInResponse again = next(AsyncMessageEnum.DataBufferCheckInResponse);
        assertEquals(2, again.getCheckInState());

        StoreItem cheapest = null;
        for (StoreItem item : host.sync.fetchDataBufferOrderedStoreItems()) {
            if (cheapest == null || item.getPrice() < cheapest.getPrice()) {
                cheapest = item;
            }
        }
        assertNotNull(cheapest);
        assertEquals(10, cheapest.getPrice());
        host.async.redeemDataBufferStoreItem(cheapest, Callback.getInstance());
        DataBufferRedeemResponse redeemed = next(AsyncMessageEnum.DataBufferRedeemResponse);
        assertEquals(1, redeemed.getOrderState());
        host.settle();
        assertEquals("0", stored("data_buffer_balance"));

        host.async.redeemDataBufferStoreItem(cheapest, Callback.getInstance());
        DataBufferRedeemResponse refused = next(AsyncMessageEnum.DataBufferRedeemResponse);
        assertEquals(2, refused.getOrderState());
    }

    @Test
    public void aWrongCodeIsRefusedAndLeavesTheNumberUnverified() throws Exception {
        DataBufferRegistrationResponse refused = verifyAndRegister("000000".equals(host.backend.getVerificationCode(PHONE)) ? "111111" : "000000");
        assertEquals(6, refused.getRegistrationState());
        assertFalse("true".equals(stored("data_buffer_phone_number_verified")));
    }
}
