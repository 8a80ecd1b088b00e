/*
 * Keeps one shared, mutable RadioCellInfo describing the cell the phone is served by, and fills it
 * from several telephony sources. The constructor binds a TelephonyManager to the first usable
 * subscription, then registers for service-state and signal-strength callbacks that write into
 * that record as events arrive. getServingCellInfo also pulls the same sources on demand: the cell
 * info list, ServiceState (with regex parsing of its text), the legacy CellLocation reached
 * through reflection, and SignalStrength. Each source writes only the fields it has readings for,
 * so later steps overwrite earlier ones and older values persist. Updates and reads synchronize on
 * the instance, and unregisterListeners ends the callbacks.
 */
package com.example.networktool;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.AccessNetworkConstants;
import android.telephony.AccessNetworkConstants.AccessNetworkType;
import android.telephony.CellIdentity;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.NetworkRegistrationInfo;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CellularInfoManager {
    private static final String TAG = "CellularInfoManager";
    /**
     * Sentinel for "not reported" int fields. It equals Integer.MAX_VALUE, the same value as
     * CellInfo.UNAVAILABLE, so fields that were never filled and fields the platform left blank
     * look alike.
     */
    private static final int INVALID_INT = Integer.MAX_VALUE;
    /**
     * Long counterpart of INVALID_INT, used for the cell id, which is 64-bit because NR cell
     * identities can exceed the int range.
     */
    private static final long INVALID_LONG = Long.MAX_VALUE;
    private static final boolean DEBUG = false;
    private final Context mContext;
    /**
     * Not final because initializeTelephonyManager may replace the default manager with a
     * subscription-bound one. It stays null only if the system returns no telephony service, and
     * every use checks for null first.
     */
    private TelephonyManager mTelephonyManager;
    /**
     * The one record that every update path writes into. It is created once, never replaced, and
     * changed only inside methods synchronized on this instance.
     */
    private final RadioCellInfo mServingCellInfo;
    /**
     * Subscription id the TelephonyManager was bound to. It stays -1 when no subscription-specific
     * manager could be created and the default manager is used.
     */
    private int mDdsSubId;
    /**
     * The callbacks call the synchronized update methods of the enclosing instance, so they take
     * the same lock as getServingCellInfo and cannot interleave with a pull in progress.
     */
    private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            if (serviceState != null) {
                updateCellInfoFromServiceState(serviceState);
            }
        }
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            if (signalStrength != null) {
                updateCellInfoFromSignalStrength(signalStrength);
            }
        }
    };
    /**
     * Builds the record and the manager, then registers the listener.
     */
    public CellularInfoManager(Context context) {
        mContext = context;
        mServingCellInfo = new RadioCellInfo();
        mDdsSubId = -1;
        // Must run before registration, because registerPhoneStateListener does nothing while
        // mTelephonyManager is null.
        initializeTelephonyManager();
        registerPhoneStateListener();
    }
    private boolean hasReadPhoneStatePermission() {
        return ContextCompat.checkSelfPermission(mContext, 
            Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }
    private boolean hasFineLocationPermission() {
        return ContextCompat.checkSelfPermission(mContext, 
            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
    private boolean hasCoarseLocationPermission() {
        return ContextCompat.checkSelfPermission(mContext, 
            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * Either location permission counts here. getAllCellInfo in refreshCellInfo is gated on fine
     * location alone.
     */
    private boolean hasLocationPermission() {
        return hasFineLocationPermission() || hasCoarseLocationPermission();
    }
    private void registerPhoneStateListener() {
        if (mTelephonyManager != null) {
            // Both event kinds are combined into one bit mask, so a single call subscribes to
            // service-state and signal-strength changes together.
            mTelephonyManager.listen(mPhoneStateListener,
                    PhoneStateListener.LISTEN_SERVICE_STATE |
                            PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        }
    }
    /**
     * Collects candidate subscription ids and binds to the first one whose createForSubscriptionId
     * returns a manager. getActiveSubscriptionInfoList is called through reflection, so any
     * failure (missing method, a denied permission wrapped in InvocationTargetException) lands in
     * the catch. The catch then falls back to the default data subscription. A null or empty list
     * throws nothing, so it leaves subIds empty without trying the default data id.
     */
    private void initializeTelephonyManager() {
        SubscriptionManager subscriptionManager = SubscriptionManager.from(mContext);
        if (subscriptionManager != null) {
            List<Integer> subIds = new ArrayList<>();
            try {
                Method method = SubscriptionManager.class.getMethod("getActiveSubscriptionInfoList");
                @SuppressLint("MissingPermission") List<SubscriptionInfo> subscriptionInfos = 
                    (List<SubscriptionInfo>) method.invoke(subscriptionManager);
                if (subscriptionInfos != null && !subscriptionInfos.isEmpty()) {
                    for (SubscriptionInfo info : subscriptionInfos) {
                        if (info != null) {
                            subIds.add(info.getSubscriptionId());
                        }
                    }
                }
            } catch (Exception e) {
                try {
                    // Gives at most one candidate. INVALID_SUBSCRIPTION_ID means there is no
                    // default data subscription, and it is skipped.
                    int activeDataSubId = SubscriptionManager.getDefaultDataSubscriptionId();
                    if (activeDataSubId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                        subIds.add(activeDataSubId);
                    }
                } catch (Exception ignored) {
                }
            }
            if (!subIds.isEmpty()) {
                for (int subId : subIds) {
                    try {
                        // A failure for one id is swallowed and the loop moves on, so with subIds
                        // [3, 5] an exception on 3 still lets 5 be tried. The first id that
                        // succeeds ends the loop.
                        TelephonyManager tm = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE))
                            .createForSubscriptionId(subId);
                        if (tm != null) {
                            mTelephonyManager = tm;
                            mDdsSubId = subId;
                            break;
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        // Fallback when no subscription produced a manager. mDdsSubId is then left at -1.
        if (mTelephonyManager == null) {
            mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        }
        if (mTelephonyManager == null) {
            Log.e(TAG, "Error: Failed to initialize TelephonyManager");
        }
    }
    /**
     * Pulls every source in a fixed order and returns a snapshot. Cell info list first, then
     * ServiceState, then CellLocation, then SignalStrength, and a later step overwrites fields an
     * earlier one set. The CellLocation step only fills TAC and cell id when both earlier steps
     * left them unset.
     */
    @SuppressLint("MissingPermission")
    public synchronized RadioCellInfo getServingCellInfo() {
        // Runs first so the ServiceState pass that follows can override what the cell list
        // reported, and can see whether PCI or cell id are still missing when it decides on its
        // regex fallback.
        refreshCellInfo();
        try {
            if (mTelephonyManager != null) {
                ServiceState serviceState = null;
                try {
                    // Without READ_PHONE_STATE the call is skipped rather than left to throw. A
                    // SecurityException that still occurs is logged, and serviceState stays null.
                    if (hasReadPhoneStatePermission()) {
                        serviceState = mTelephonyManager.getServiceState();
                    }
                } catch (SecurityException e) {
                    Log.e(TAG, "SecurityException in getServiceState: " + e.getMessage());
                }
                if (serviceState != null) {
                    updateCellInfoFromServiceState(serviceState);
                }
            }
        } catch (Exception ignored) {
        }
        // Legacy location step. Unlike the similar block in updateCellInfoFromServiceState, it
        // only fills gaps: a TAC of 310 already present is kept even if the LAC differs.
        try {
            if (mTelephonyManager != null) {
                CellLocation cellLocation = null;
                try {
                    if (hasLocationPermission()) {
                        cellLocation = mTelephonyManager.getCellLocation();
                    }
                } catch (SecurityException e) {
                    Log.e(TAG, "SecurityException in getCellLocation: " + e.getMessage());
                }
                if (cellLocation != null) {
                    try {
                        // GsmCellLocation is reached by name and reflection, so a missing class or
                        // method only ends this block through the catch.
                        Class<?> gsmCellLocationClass = Class.forName("android.telephony.GsmCellLocation");
                        if (gsmCellLocationClass.isInstance(cellLocation)) {
                            Method getLacMethod = gsmCellLocationClass.getMethod("getLac");
                            Object lacResult = getLacMethod.invoke(cellLocation);
                            if (lacResult instanceof Integer) {
                                int lac = (Integer) lacResult;
                                // -1 is the legacy "unknown" value for LAC. The stored TAC is
                                // replaced only while it is INVALID_INT or -1.
                                if (lac != -1 && (mServingCellInfo.getTac() == INVALID_INT || mServingCellInfo.getTac() == -1)) {
                                    mServingCellInfo.setTac(lac);
                                }
                            }
                            Method getCidMethod = gsmCellLocationClass.getMethod("getCid");
                            Object cidResult = getCidMethod.invoke(cellLocation);
                            if (cidResult instanceof Integer) {
                                int cid = (Integer) cidResult;
                                // Same gap-only rule for the cell id. The int CID widens to long
                                // before it is stored.
                                if (cid != -1 && (mServingCellInfo.getCellId() == INVALID_LONG || mServingCellInfo.getCellId() == -1)) {
                                    mServingCellInfo.setCellId(cid);
                                }
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // Signal values are read last, and updateCellInfoFromSignalStrength writes only RSRP and
        // SNR, so no identity field set above is touched.
        try {
            if (mTelephonyManager != null) {
                SignalStrength signalStrength = mTelephonyManager.getSignalStrength();
                if (signalStrength != null) {
                    updateCellInfoFromSignalStrength(signalStrength);
                }
            }
        } catch (Exception ignored) {
        }
        // Callers get a new RadioCellInfo built from the shared record rather than the record
        // itself.
        return new RadioCellInfo(mServingCellInfo);
    }
    /**
     * Reads the full cell list only with fine location permission. A null or empty list leaves the
     * record as it was.
     */
    @SuppressLint("MissingPermission")
    private void refreshCellInfo() {
        if (mTelephonyManager == null) return;
        try {
            List<CellInfo> cellInfoList = null;
            try {
                if (hasFineLocationPermission()) {
                    cellInfoList = mTelephonyManager.getAllCellInfo();
                }
            } catch (SecurityException e) {
                Log.e(TAG, "SecurityException in getAllCellInfo: " + e.getMessage());
            }
            // An empty list is skipped here because selectBestCellInfo would return null for it
            // anyway.
            if (cellInfoList != null && !cellInfoList.isEmpty()) {
                updateCellInfoFromAllCellInfo(cellInfoList);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error refreshing cell info: " + e.getMessage() + ", cause: " + 
                (e.getCause() != null ? e.getCause().getMessage() : "unknown"));
        }
    }
    /**
     * Hands the chosen cell to the matching process method. A null choice, such as a list with
     * only neighbour cells, writes nothing.
     */
    private synchronized void updateCellInfoFromAllCellInfo(List<CellInfo> cellInfoList) {
        CellInfo bestCellInfo = selectBestCellInfo(cellInfoList);
        if (bestCellInfo != null) {
            // The order of these tests does not matter: each cell is exactly one of the four
            // classes.
            if (bestCellInfo instanceof CellInfoLte) {
                processCellInfoLte((CellInfoLte) bestCellInfo);
            } else if (bestCellInfo instanceof CellInfoNr) {
                processCellInfoNr((CellInfoNr) bestCellInfo);
            } else if (bestCellInfo instanceof CellInfoGsm) {
                processCellInfoGsm((CellInfoGsm) bestCellInfo);
            } else if (bestCellInfo instanceof CellInfoCdma) {
                processCellInfoCdma((CellInfoCdma) bestCellInfo);
            }
        }
    }
    /**
     * Chooses among the registered (serving) cells by technology rank first and signal second. An
     * NR cell at -110 wins over an LTE cell at -80, while of two LTE cells the one at -85 beats
     * -95. Ties keep the earlier entry. Neighbour cells and cells of other types are ignored, and
     * the result is null when no registered cell of the four types appears. The compared figure
     * is whichever measure calculateSignalStrength returned for each cell.
     */
    private CellInfo selectBestCellInfo(List<CellInfo> cellInfoList) {
        CellInfo bestCellInfo = null;
        // MIN_VALUE matches what calculateSignalStrength returns when it has no reading, so a cell
        // with no readable value cannot replace an equal-rank cell that has one.
        int bestSignalStrength = Integer.MIN_VALUE;
        // -1 is below every rank, so the first registered cell of a ranked type always wins its
        // first comparison, even with a signal of MIN_VALUE.
        int bestNetworkType = -1;
        for (CellInfo cellInfo : cellInfoList) {
            // Preference rank: NR > LTE > GSM/CDMA
            int networkType = -1;
            if (cellInfo instanceof CellInfoNr) {
                networkType = 2;
            } else if (cellInfo instanceof CellInfoLte) {
                networkType = 1;
            } else if (cellInfo instanceof CellInfoGsm) {
                networkType = 0;
            } else if (cellInfo instanceof CellInfoCdma) {
                networkType = 0;
            }
            // Cells of unranked types keep -1 and are skipped together with unregistered cells.
            if (networkType >= 0 && cellInfo.isRegistered()) {
                int signalStrength = calculateSignalStrength(cellInfo);
                // Rank wins outright. An equal rank needs a strictly higher figure, which is why a
                // tie keeps the earlier cell.
                if (networkType > bestNetworkType || 
                    (networkType == bestNetworkType && signalStrength > bestSignalStrength)) {
                    bestCellInfo = cellInfo;
                    bestNetworkType = networkType;
                    bestSignalStrength = signalStrength;
                }
            }
        }
        return bestCellInfo;
    }
    /**
     * Copies identity fields of the chosen LTE cell into the record, skipping any equal to
     * CellInfo.UNAVAILABLE. The writes happen in sequence, so if a getter throws, the fields
     * already set stay set and only the rest are lost.
     */
    private void processCellInfoLte(CellInfoLte cellInfo) {
        try {
            CellIdentityLte identity = cellInfo.getCellIdentity();
            if (identity.getPci() != CellInfo.UNAVAILABLE) {
                mServingCellInfo.setPci(identity.getPci());
            }
            if (identity.getEarfcn() != CellInfo.UNAVAILABLE) {
                mServingCellInfo.setFreq(identity.getEarfcn());
            }
            if (identity.getTac() != CellInfo.UNAVAILABLE) {
                mServingCellInfo.setTac(identity.getTac());
            }
            if (identity.getCi() != CellInfo.UNAVAILABLE) {
                mServingCellInfo.setCellId(identity.getCi());
            }
            // The first reported band wins. For bands [3, 7] the band is 3.
            if (identity.getBands().length > 0) {
                mServingCellInfo.setBand(identity.getBands()[0]);
            } else {
                // Get band from Earfcn when bands array is empty
                int earfcn = identity.getEarfcn();
                if (earfcn != CellInfo.UNAVAILABLE) {
                    int band = getBandFromEarfcn(earfcn);
                    if (band != -1) {
                        mServingCellInfo.setBand(band);
                    }
                }
            }
            // The string getters give null when unknown, so a null check stands in for the
            // UNAVAILABLE comparison used above.
            if (identity.getMccString() != null) {
                mServingCellInfo.setMcc(identity.getMccString());
            }
            if (identity.getMncString() != null) {
                mServingCellInfo.setMnc(identity.getMncString());
            }
            // RAT is set even when every identity value was unavailable, so a selected LTE cell
            // always marks the record EUTRAN unless an exception came first.
            mServingCellInfo.setRatType(AccessNetworkType.EUTRAN);
        } catch (Exception e) {
            Log.e(TAG, "Error processing CellInfoLte: " + e.getMessage());
        }
    }
    /**
     * NR version of processCellInfoLte. getCellIdentity is typed as the base CellIdentity here, so
     * the instanceof check guards the cast, and a non-NR identity writes nothing, RAT included.
     */
    private void processCellInfoNr(CellInfoNr cellInfo) {
        try {
            CellIdentity identity = cellInfo.getCellIdentity();
            if (identity instanceof CellIdentityNr) {
                CellIdentityNr nrIdentity = (CellIdentityNr) identity;
                if (nrIdentity.getPci() != CellInfo.UNAVAILABLE) {
                    mServingCellInfo.setPci(nrIdentity.getPci());
                }
                if (nrIdentity.getNrarfcn() != CellInfo.UNAVAILABLE) {
                    mServingCellInfo.setFreq(nrIdentity.getNrarfcn());
                }
                if (nrIdentity.getTac() != CellInfo.UNAVAILABLE) {
                    mServingCellInfo.setTac(nrIdentity.getTac());
                }
                // The NCI is a long, so its "unavailable" marker is Long.MAX_VALUE rather than the
                // int CellInfo.UNAVAILABLE.
                if (nrIdentity.getNci() != Long.MAX_VALUE) {
                    mServingCellInfo.setCellId(nrIdentity.getNci());
                }
                if (nrIdentity.getBands().length > 0) {
                    mServingCellInfo.setBand(nrIdentity.getBands()[0]);
                } else {
                    // Try to get band from NRARFCN when bands array is empty
                    int nrarfcn = nrIdentity.getNrarfcn();
                    if (nrarfcn != CellInfo.UNAVAILABLE) {
                        int band = getBandFromNrArfcn(nrarfcn);
                        if (band != -1) {
                            mServingCellInfo.setBand(band);
                        }
                    }
                }
                // The inner catch keeps a NumberFormatException from skipping the RAT assignment
                // that follows. Any other exception goes to the outer catch, and the RAT is not
                // set.
                try {
                    if (nrIdentity.getMccString() != null) {
                        mServingCellInfo.setMcc(nrIdentity.getMccString());
                    }
                    if (nrIdentity.getMncString() != null) {
                        mServingCellInfo.setMnc(nrIdentity.getMncString());
                    }
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Error parsing MCC/MNC: " + e.getMessage());
                }
                // Reached only after all identity fields are written.
                mServingCellInfo.setRatType(AccessNetworkType.NGRAN);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error processing CellInfoNr: " + e.getMessage());
        }
    }
    /**
     * GSM has no TAC or EARFCN, so its LAC goes into the TAC field and its ARFCN into the
     * frequency field. No band is derived for GSM.
     */
    private void processCellInfoGsm(CellInfoGsm cellInfo) {
        try {
            CellIdentityGsm identity = cellInfo.getCellIdentity();
            int lac = identity.getLac();
            int cid = identity.getCid();
            int arfcn = identity.getArfcn();
            String mcc = identity.getMccString();
            String mnc = identity.getMncString();
            // All getters were called above, so an exception from any of them leaves the record
            // untouched.
            if (lac != CellInfo.UNAVAILABLE) {
                mServingCellInfo.setTac(lac);
            }
            if (cid != CellInfo.UNAVAILABLE) {
                mServingCellInfo.setCellId(cid);
            }
            if (arfcn != CellInfo.UNAVAILABLE) {
                mServingCellInfo.setFreq(arfcn);
            }
            if (mcc != null) {
                mServingCellInfo.setMcc(mcc);
            }
            if (mnc != null) {
                mServingCellInfo.setMnc(mnc);
            }
            mServingCellInfo.setRatType(AccessNetworkType.GERAN);
        } catch (Exception e) {
            Log.e(TAG, "Error processing CellInfoGsm: " + e.getMessage());
        }
    }
    /**
     * CDMA supplies only the base station id, stored as the cell id. PCI, TAC, frequency and band
     * keep their previous values.
     */
    private void processCellInfoCdma(CellInfoCdma cellInfo) {
        try {
            CellIdentityCdma identity = cellInfo.getCellIdentity();
            int basestationId = identity.getBasestationId();
            if (basestationId != CellInfo.UNAVAILABLE) {
                mServingCellInfo.setCellId(basestationId);
            }
            mServingCellInfo.setRatType(AccessNetworkType.CDMA2000);
        } catch (Exception e) {
            Log.e(TAG, "Error processing CellInfoCdma: " + e.getMessage());
        }
    }
    /**
     * Looks up a public method of the object's runtime class with exactly these parameter types
     * and invokes it. Every failure returns null, including a null obj, a missing method or an
     * exception thrown inside the call. A null result therefore cannot be told apart from a method
     * that really returned null.
     */
    private Object invokeMethodSafely(Object obj, String methodName, 
                                    Class<?>[] paramTypes, Object[] paramValues) {
        try {
            Method method = obj.getClass().getMethod(methodName, paramTypes);
            return method.invoke(obj, paramValues);
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * Produces one comparable number per cell for selectBestCellInfo by taking the first available
     * measure in a fixed order per technology. LTE tries RSRP, then RSRQ, then RSSNR: a cell with
     * RSRP unavailable and RSRQ -12 returns -12.
     */
    private int calculateSignalStrength(CellInfo cellInfo) {
        try {
            if (cellInfo instanceof CellInfoLte) {
                CellSignalStrengthLte signalStrength = ((CellInfoLte) cellInfo).getCellSignalStrength();
                int rsrp = signalStrength.getRsrp();
                if (rsrp != CellInfo.UNAVAILABLE) return rsrp;
                // The fallbacks are on other scales than RSRP, so a cell that reaches them is
                // compared with neighbours using a different unit.
                int rsrq = signalStrength.getRsrq();
                if (rsrq != CellInfo.UNAVAILABLE) return rsrq;
                int rssnr = signalStrength.getRssnr();
                if (rssnr != CellInfo.UNAVAILABLE) return rssnr;
            } else if (cellInfo instanceof CellInfoNr) {
                CellSignalStrength signalStrength = ((CellInfoNr) cellInfo).getCellSignalStrength();
                if (signalStrength instanceof CellSignalStrengthNr) {
                    CellSignalStrengthNr nrStrength = (CellSignalStrengthNr) signalStrength;
                    int ssRsrp = nrStrength.getSsRsrp();
                    if (ssRsrp != CellInfo.UNAVAILABLE) return ssRsrp;
                    int csiRsrp = nrStrength.getCsiRsrp();
                    if (csiRsrp != CellInfo.UNAVAILABLE) return csiRsrp;
                    int ssSinr = nrStrength.getSsSinr();
                    if (ssSinr != CellInfo.UNAVAILABLE) return ssSinr;
                    int csiSinr = nrStrength.getCsiSinr();
                    if (csiSinr != CellInfo.UNAVAILABLE) return csiSinr;
                }
            } else if (cellInfo instanceof CellInfoGsm) {
                CellSignalStrengthGsm signalStrength = ((CellInfoGsm) cellInfo).getCellSignalStrength();
                // Maps the 0 to 4 signal level onto a dBm-like scale instead of reading RSSI.
                // Level 3 gives 3 * 15 - 113 = -68, level 0 gives -113 and level 4 gives -53.
                return signalStrength.getLevel() * 15 - 113;
            } else if (cellInfo instanceof CellInfoCdma) {
                CellSignalStrengthCdma signalStrength = ((CellInfoCdma) cellInfo).getCellSignalStrength();
                int dbm = signalStrength.getDbm();
                if (dbm != CellInfo.UNAVAILABLE) return dbm;
                int ecio = signalStrength.getCdmaEcio();
                if (ecio != CellInfo.UNAVAILABLE) return ecio;
            }
        } catch (Exception e) {
        }
        // Reached when no measure is available or a getter threw. MIN_VALUE ranks below any real
        // reading.
        return Integer.MIN_VALUE;
    }
    /**
     * Rejects both sentinels this class uses: INVALID_INT for an unreported field and MIN_VALUE
     * from calculateSignalStrength.
     */
    private boolean isSignalValid(int value) {
        return value != INVALID_INT && value != Integer.MIN_VALUE;
    }
    /**
     * RSRP window in dBm. -141 or INVALID_INT fail the check, and the caller then keeps the
     * earlier reading.
     */
    private boolean isRsrpValid(int rsrp) {
        return rsrp >= -140 && rsrp <= -44;
    }
    /**
     * RSRQ window in dB. The same check also decides whether an RSRQ is used as the stored SNR
     * when no valid SINR exists.
     */
    private boolean isRsrqValid(int rsrq) {
        return rsrq >= -20 && rsrq <= -3;
    }
    /**
     * SINR window in dB, -20 to 30 inclusive. An unreported INVALID_INT falls outside it.
     */
    private boolean isSinrValid(int sinr) {
        return sinr >= -20 && sinr <= 30;
    }
    /**
     * Merges one ServiceState into the record in stages, each in its own try so that one failing
     * stage does not stop the others. Network type and registration come first, then operator,
     * channel, legacy location, and the NetworkRegistrationInfo identity. Regex passes over the
     * ServiceState text then fill in whatever is still missing.
     */
    private synchronized void updateCellInfoFromServiceState(ServiceState serviceState) {
        if (serviceState == null || mServingCellInfo == null) {
            return;
        }
        // The text form is captured once and reused by every regex fallback below.
        String serviceStateStr = serviceState.toString();
        try {
            if (mTelephonyManager != null) {
                // Starts as UNKNOWN, so missing permission stores UNKNOWN. That later makes the
                // needsNetworkInfo check parse the RIL technology from the text.
                int networkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
                try {
                    if (hasReadPhoneStatePermission()) {
                        networkType = mTelephonyManager.getDataNetworkType();
                    }
                } catch (SecurityException e) {
                    Log.e(TAG, "SecurityException in getDataNetworkType: " + e.getMessage());
                }
                mServingCellInfo.setNetworkType(networkType);
                // Only NR and LTE set a RAT here. Other network types leave the RAT from earlier
                // sources in place.
                if (networkType == TelephonyManager.NETWORK_TYPE_NR) {
                    mServingCellInfo.setRatType(AccessNetworkType.NGRAN);
                } else if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
                    mServingCellInfo.setRatType(AccessNetworkType.EUTRAN);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting network type: " + e.getMessage());
        }
        try {
            // Every state other than STATE_IN_SERVICE, such as out of service or emergency only,
            // marks the record out of service.
            int regState = serviceState.getState();
            mServingCellInfo.setDataRegState(regState);
            mServingCellInfo.setIsOos(regState != ServiceState.STATE_IN_SERVICE);
        } catch (Exception e) {
            Log.e(TAG, "Error getting registration state: " + e.getMessage());
        }
        try {
            // Builds a display label of the form "name (numeric)". With name "Home" and numeric
            // "12345" the stored value is "Home (12345)". With no name it is just "12345", since
            // the numeric already contains itself.
            String operatorNumeric = null;
            String operatorLongName = null;
            try {
                if (hasReadPhoneStatePermission()) {
                    operatorNumeric = serviceState.getOperatorNumeric();
                    operatorLongName = serviceState.getOperatorAlphaLong();
                }
            } catch (SecurityException e) {
                Log.e(TAG, "SecurityException in ServiceState operator info: " + e.getMessage());
            }
            // The ServiceState text is read when the getter gave nothing, for example without
            // permission. The lazy group stops at the first comma after the field name.
            if (operatorLongName == null || operatorLongName.isEmpty()) {
                Pattern pattern = Pattern.compile("mOperatorAlphaLongRaw=(.*?),");
                Matcher matcher = pattern.matcher(serviceStateStr);
                if (matcher.find()) {
                    operatorLongName = matcher.group(1);
                }
            }
            // The numeric code stands in for a missing name.
            if (operatorLongName == null || operatorLongName.isEmpty()) {
                operatorLongName = operatorNumeric;
            }
            // The suffix is added only when the name does not already contain the code, which
            // keeps it from being appended twice.
            if (operatorNumeric != null && !operatorNumeric.isEmpty() && operatorLongName != null && !operatorLongName.contains(operatorNumeric)) {
                operatorLongName = operatorLongName + " (" + operatorNumeric + ")";
            }
            // The combined label is stored through setOperatorNumeric. With neither a name nor a
            // code the previous value is kept.
            if (operatorLongName != null && !operatorLongName.isEmpty()) {
                mServingCellInfo.setOperatorNumeric(operatorLongName);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting operator info: " + e.getMessage());
        }
        try {
            // The raw channel number is always stored, including -1 or MAX_VALUE. It becomes the
            // frequency only when it is a real value.
            int channelNumber = serviceState.getChannelNumber();
            mServingCellInfo.setChannelNumber(channelNumber);
            if (channelNumber != -1 && channelNumber != Integer.MAX_VALUE) {
                mServingCellInfo.setFreq(channelNumber);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting channel number: " + e.getMessage());
        }
        // Unlike the CellLocation step in getServingCellInfo, this block overwrites TAC and cell
        // id whenever the legacy location reports a value other than -1.
        try {
            if (mTelephonyManager != null) {
                CellLocation cellLocation = null;
                try {
                    if (hasLocationPermission()) {
                        cellLocation = mTelephonyManager.getCellLocation();
                    }
                } catch (SecurityException e) {
                    Log.e(TAG, "SecurityException in getCellLocation: " + e.getMessage());
                }
                if (cellLocation != null) {
                    try {
                        Class<?> gsmCellLocationClass = Class.forName("android.telephony.GsmCellLocation");
                        if (gsmCellLocationClass.isInstance(cellLocation)) {
                            Method getLacMethod = gsmCellLocationClass.getMethod("getLac");
                            Object lacResult = getLacMethod.invoke(cellLocation);
                            if (lacResult instanceof Integer) {
                                int lac = (Integer) lacResult;
                                if (lac != -1) {
                                    mServingCellInfo.setTac(lac);
                                }
                            }
                            Method getCidMethod = gsmCellLocationClass.getMethod("getCid");
                            Object cidResult = getCidMethod.invoke(cellLocation);
                            if (cidResult instanceof Integer) {
                                int cid = (Integer) cidResult;
                                if (cid != -1) {
                                    mServingCellInfo.setCellId(cid);
                                }
                            }
                        }
                        // Checked after GSM and not in an else, but a location object is only one
                        // of the two classes. For CDMA the base station id is stored as the cell
                        // id.
                        Class<?> cdmaCellLocationClass = Class.forName("android.telephony.CdmaCellLocation");
                        if (cdmaCellLocationClass.isInstance(cellLocation)) {
                            Method getBaseStationIdMethod = cdmaCellLocationClass.getMethod("getBaseStationId");
                            Object baseStationIdResult = getBaseStationIdMethod.invoke(cellLocation);
                            if (baseStationIdResult instanceof Integer) {
                                int baseStationId = (Integer) baseStationIdResult;
                                if (baseStationId != -1) {
                                    mServingCellInfo.setCellId(baseStationId);
                                }
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting cell location: " + e.getMessage());
        }
        try {
            // Preferred identity source. It overwrites values the cell list and CellLocation gave,
            // skipping fields equal to the MAX_VALUE markers.
            List<NetworkRegistrationInfo> regInfoList = serviceState.getNetworkRegistrationInfoList();
            if (!regInfoList.isEmpty()) {
                for (NetworkRegistrationInfo regInfo : regInfoList) {
                    // Only the cellular (WWAN) registrations are used. WLAN transport entries are
                    // skipped.
                    if (regInfo.getTransportType() == AccessNetworkConstants.TRANSPORT_TYPE_WWAN) {
                        CellIdentity identity = regInfo.getCellIdentity();
                        if (identity != null) {
                            // An NR identity ends the loop after its fields are written. An LTE
                            // identity does not, so a later WWAN entry, for example an NR one, can
                            // still write over it.
                            if (identity instanceof CellIdentityNr) {
                                CellIdentityNr nrIdentity = (CellIdentityNr) identity;
                                mServingCellInfo.setRatType(AccessNetworkType.NGRAN);
                                long nci = nrIdentity.getNci();
                                if (nci != Long.MAX_VALUE) {
                                    mServingCellInfo.setCellId(nci);
                                }
                                int pci = nrIdentity.getPci();
                                if (pci != Integer.MAX_VALUE) {
                                    mServingCellInfo.setPci(pci);
                                }
                                int tac = nrIdentity.getTac();
                                if (tac != Integer.MAX_VALUE) {
                                    mServingCellInfo.setTac(tac);
                                }
                                int nrArfcn = nrIdentity.getNrarfcn();
                                if (nrArfcn != Integer.MAX_VALUE) {
                                    mServingCellInfo.setFreq(nrArfcn);
                                }
                                if (nrIdentity.getBands().length > 0) {
                                    mServingCellInfo.setBand(nrIdentity.getBands()[0]);
                                }
                                String mcc = nrIdentity.getMccString();
                                String mnc = nrIdentity.getMncString();
                                if (mcc != null) {
                                    mServingCellInfo.setMcc(mcc);
                                }
                                if (mnc != null) {
                                    mServingCellInfo.setMnc(mnc);
                                }
                                break;
                            } else if (identity instanceof CellIdentityLte) {
                                CellIdentityLte lteIdentity = (CellIdentityLte) identity;
                                mServingCellInfo.setRatType(AccessNetworkType.EUTRAN);
                                int ci = lteIdentity.getCi();
                                if (ci != Integer.MAX_VALUE) {
                                    mServingCellInfo.setCellId(ci);
                                }
                                int pci = lteIdentity.getPci();
                                if (pci != Integer.MAX_VALUE) {
                                    mServingCellInfo.setPci(pci);
                                }
                                int tac = lteIdentity.getTac();
                                if (tac != Integer.MAX_VALUE) {
                                    mServingCellInfo.setTac(tac);
                                }
                                int earfcn = lteIdentity.getEarfcn();
                                if (earfcn != Integer.MAX_VALUE) {
                                    mServingCellInfo.setFreq(earfcn);
                                }
                                if (lteIdentity.getBands().length > 0) {
                                    mServingCellInfo.setBand(lteIdentity.getBands()[0]);
                                }
                                if (lteIdentity.getMccString() != null) {
                                    mServingCellInfo.setMcc(lteIdentity.getMccString());
                                }
                                if (lteIdentity.getMncString() != null) {
                                    mServingCellInfo.setMnc(lteIdentity.getMncString());
                                }
                            }
                        }
                    }
                }
            }
        } catch (NoSuchMethodError | Exception e) {
            Log.e(TAG, "Error accessing NetworkRegistrationInfo: " + e.getMessage());
        }
        // Parse ServiceState.toString() when PCI or cell id is still missing
        boolean needsFallback = 
            mServingCellInfo.getPci() == Integer.MAX_VALUE || mServingCellInfo.getPci() == -1 ||
            mServingCellInfo.getCellId() == Long.MAX_VALUE || mServingCellInfo.getCellId() == -1;
        if (needsFallback) {
            try {
                String ratTypeStr = "";
                String identityInfo = null;
                Pattern dataRatPattern = Pattern.compile("getRilDataRadioTechnology=(\\d+)");
                Matcher dataRatMatcher = dataRatPattern.matcher(serviceStateStr);
                // 0 is left when the text has no such field. It matches neither NR nor LTE, so the
                // block-selection order below decides alone.
                int rilRadioTech = 0;
                if (dataRatMatcher.find()) {
                    rilRadioTech = Integer.parseInt(Objects.requireNonNull(dataRatMatcher.group(1)));
                }
                // RIL radio technology: 20 = NR, 14 = LTE, 19 = LTE_CA
                if (rilRadioTech == 20) {
                    ratTypeStr = "NR";
                } else if (rilRadioTech == 14 ||
                            rilRadioTech == 19) {
                    ratTypeStr = "LTE";
                }
                // The lazy group stops at the first closing brace, so each match is the body of
                // one CellIdentityNr block. For "CellIdentityNr:{ mPci=12 mNci=34 }" the body is "
                // mPci=12 mNci=34 ".
                Pattern nrPattern = Pattern.compile("CellIdentityNr:\\s*\\{(.*?)\\}");
                Matcher nrMatcher = nrPattern.matcher(serviceStateStr);
                String nrIdentity = null;
                // The text can contain several NR blocks. The first one with a usable PCI or NCI
                // is kept, and blocks where both parse to -1 are passed over.
                while (nrMatcher.find()) {
                    String potentialIdentity = nrMatcher.group(1);
                    if (parseIntField(potentialIdentity, "mPci") != -1 || 
                        parseLongField(potentialIdentity, "mNci") != -1) {
                        nrIdentity = potentialIdentity;
                        break;
                    }
                }
                // Same scan for LTE blocks, where the cell id can appear as mCi or as ci.
                Pattern ltePattern = Pattern.compile("CellIdentityLte:\\s*\\{(.*?)\\}");
                Matcher lteMatcher = ltePattern.matcher(serviceStateStr);
                String lteIdentity = null;
                while (lteMatcher.find()) {
                    String potentialIdentity = lteMatcher.group(1);
                    if (parseIntField(potentialIdentity, "mPci") != -1 || 
                        parseLongField(potentialIdentity, "mCi") != -1 ||
                        parseLongField(potentialIdentity, "ci") != -1) {
                        lteIdentity = potentialIdentity;
                        break;
                    }
                }
                // A block matching the data RAT wins. Otherwise NR is taken before LTE. With RIL
                // 14 and both blocks found, the LTE block is used. With RIL 0 the NR block is
                // used.
                String identitySource = "";
                if ("NR".equals(ratTypeStr) && nrIdentity != null) {
                    identityInfo = nrIdentity;
                    identitySource = "NR";
                } else if ("LTE".equals(ratTypeStr) && lteIdentity != null) {
                    identityInfo = lteIdentity;
                    identitySource = "LTE";
                } else if (nrIdentity != null) {
                    identityInfo = nrIdentity;
                    identitySource = "NR";
                } else if (lteIdentity != null) {
                    identityInfo = lteIdentity;
                    identitySource = "LTE";
                }
                // Every field found in the chosen block is written, not just the missing PCI or
                // cell id, so frequency, TAC and band from the text also replace earlier values.
                if (identityInfo != null) {
                    if ("NR".equals(identitySource)) {
                        mServingCellInfo.setRatType(AccessNetworkType.NGRAN);
                        int nrArfcn = parseIntField(identityInfo, "mNrArfcn");
                        if (nrArfcn != -1) {
                            mServingCellInfo.setFreq(nrArfcn);
                        }
                        long nci = parseLongField(identityInfo, "mNci");
                        if (nci != -1) {
                            mServingCellInfo.setCellId(nci);
                        }
                    } else {
                        mServingCellInfo.setRatType(AccessNetworkType.EUTRAN);
                        int earfcn = parseIntField(identityInfo, "mEarfcn");
                        if (earfcn != -1) {
                            mServingCellInfo.setFreq(earfcn);
                        }
                        long ci = parseLongField(identityInfo, "mCi");
                        // Word boundary anchoring keeps "ci" from matching inside "mPci", so this
                        // second lookup reads only a standalone ci field.
                        if (ci == -1) ci = parseLongField(identityInfo, "ci");
                        if (ci != -1) {
                            mServingCellInfo.setCellId(ci);
                        }
                    }
                    int pci = parseIntField(identityInfo, "mPci");
                    if (pci != -1) {
                        mServingCellInfo.setPci(pci);
                    }
                    int tac = parseIntField(identityInfo, "mTac");
                    if (tac != -1) {
                        mServingCellInfo.setTac(tac);
                    }
                    // Takes the first band of the list. "mBands = [78, 41]" gives 78, while an
                    // empty list "[]" or a non-numeric entry leaves the band unchanged.
                    Pattern bandsPattern = Pattern.compile("mBands\\s*=\\s*\\[(.*?)]");
                    Matcher bandsMatcher = bandsPattern.matcher(identityInfo);
                    if (bandsMatcher.find()) {
                        String bandsStr = bandsMatcher.group(1);
                        if (bandsStr != null && !bandsStr.isEmpty()) {
                            String[] bands = bandsStr.split(",");
                            if (bands.length > 0) {
                                try {
                                    mServingCellInfo.setBand(Integer.parseInt(bands[0].trim()));
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error in Regex fallback: " + e.getMessage());
            }
        }
        try {
            // Runs when either network type or RAT is unknown and then sets both from the RIL
            // code. RIL 14 gives NETWORK_TYPE_LTE and EUTRAN, which can replace a RAT already
            // known when only the network type was missing.
            boolean needsNetworkInfo = (mServingCellInfo.getNetworkType() == TelephonyManager.NETWORK_TYPE_UNKNOWN) ||
                (mServingCellInfo.getRatType() == AccessNetworkType.UNKNOWN);
            // No match leaves both values as they were.
            if (needsNetworkInfo) {
                Pattern networkPattern = Pattern.compile("getRilDataRadioTechnology=(\\d+)");
                Matcher networkMatcher = networkPattern.matcher(serviceStateStr);
                if (networkMatcher.find()) {
                    int rilRadioTech = Integer.parseInt(Objects.requireNonNull(networkMatcher.group(1)));
                    int networkType = getNetworkTypeFromRilRadioTech(rilRadioTech);
                    mServingCellInfo.setNetworkType(networkType);
                    int ratType = getRatTypeFromRilRadioTech(rilRadioTech);
                    mServingCellInfo.setRatType(ratType);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in regex fallback for network type/RAT: " + e.getMessage());
        }
        try {
            // Bandwidth comes only from the text and only while the stored value is zero or
            // negative, so once a positive bandwidth is stored it is never refreshed here.
            boolean needsBandwidth = mServingCellInfo.getBandwidth() <= 0;
            if (needsBandwidth) {
                // The first entry of the bandwidth list is used. "mCellBandwidths=[20000, 10000]"
                // stores 20000.
                Pattern bandwidthPattern = Pattern.compile("mCellBandwidths=\\[(.*?)]");
                Matcher bandwidthMatcher = bandwidthPattern.matcher(serviceStateStr);
                if (bandwidthMatcher.find()) {
                    String bandwidthStr = bandwidthMatcher.group(1);
                    String[] bandwidths = Objects.requireNonNull(bandwidthStr).split(",");
                    if (bandwidths.length > 0) {
                        try {
                            mServingCellInfo.setBandwidth(Integer.parseInt(bandwidths[0].trim()));
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // Logged after every ServiceState merge, both from callbacks and from getServingCellInfo.
        Log.i(TAG, "CellInfo Update: " + mServingCellInfo.toString());
    }
    /**
     * Returns the first digits-only value after "name=" (spaces allowed around '='), or -1.
     * Negative values never match. A value too large for int throws and yields -1, and
     * Integer.MAX_VALUE (not reported) also becomes -1, so callers test only against -1. The name
     * starts at a word boundary, so "ci" does not match the tail of "mPci".
     */
    private int parseIntField(String input, String fieldName) {
        try {
            Pattern pattern = Pattern.compile("\\b" + fieldName + "\\s*=\\s*(\\d+)");
            Matcher matcher = pattern.matcher(input);
            if (matcher.find()) {
                int value = Integer.parseInt(Objects.requireNonNull(matcher.group(1)));
                return (value == Integer.MAX_VALUE) ? -1 : value;
            }
        } catch (Exception ignored) {
        }
        return -1;
    }
    /**
     * Long version of parseIntField, with the same rules. Only digits match, Long.MAX_VALUE
     * becomes -1, and an overflow is swallowed and yields -1. "mNci = 12345" gives 12345.
     */
    private long parseLongField(String input, String fieldName) {
        try {
            Pattern pattern = Pattern.compile("\\b" + fieldName + "\\s*=\\s*(\\d+)");
            Matcher matcher = pattern.matcher(input);
            if (matcher.find()) {
                long value = Long.parseLong(Objects.requireNonNull(matcher.group(1)));
                return (value == Long.MAX_VALUE) ? -1 : value;
            }
        } catch (Exception ignored) {
        }
        return -1;
    }
    /**
     * Uses the per-technology list when it is non-empty and returns without touching the legacy
     * getters. The entry matching the stored RAT (NGRAN with NR, EUTRAN with LTE) is preferred;
     * otherwise the first entry is used. If that entry is neither LTE nor NR, nothing is written.
     * Values failing the range checks are dropped and the previous reading stays.
     */
    private synchronized void updateCellInfoFromSignalStrength(SignalStrength signalStrength) {
        if (signalStrength == null || mServingCellInfo == null) return;
        try {
            // An empty per-technology list sends control to the legacy getters below. A non-empty
            // one ends the method at the return.
            List<CellSignalStrength> strengths = signalStrength.getCellSignalStrengths();
            if (!strengths.isEmpty()) {
                CellSignalStrength bestStrength = null;
                // The RAT set by earlier sources steers the choice, so processing cell info or
                // ServiceState before this call changes which entry is read.
                int currentRatType = mServingCellInfo.getRatType();
                for (CellSignalStrength strength : strengths) {
                    if (currentRatType == AccessNetworkType.NGRAN && 
                        strength instanceof CellSignalStrengthNr) {
                        bestStrength = strength;
                        break;
                    } else if (currentRatType == AccessNetworkType.EUTRAN && 
                               strength instanceof CellSignalStrengthLte) {
                        bestStrength = strength;
                        break;
                    }
                }
                // Fallback to the first entry, which can be GSM, CDMA or WCDMA. Those types match
                // neither branch below and write nothing.
                if (bestStrength == null && !strengths.isEmpty()) {
                    bestStrength = strengths.get(0);
                }
                if (bestStrength != null) {
                    if (bestStrength instanceof CellSignalStrengthLte) {
                        CellSignalStrengthLte lteStrength = (CellSignalStrengthLte) bestStrength;
                        int rsrp = lteStrength.getRsrp();
                        int rsrq = lteStrength.getRsrq();
                        int rssnr = lteStrength.getRssnr();
                        // RSRP and SNR are checked separately, so a valid RSRP of -95 is stored
                        // even when both RSSNR and RSRQ are out of range.
                        if (isRsrpValid(rsrp)) mServingCellInfo.setRsrp(rsrp);
                        // The stored SNR prefers real SINR. With RSSNR unreported and RSRQ -11,
                        // the SNR field receives -11 from RSRQ.
                        if (isSinrValid(rssnr)) mServingCellInfo.setSnr(rssnr);
                        else if (isRsrqValid(rsrq)) mServingCellInfo.setSnr(rsrq);
                    } else if (bestStrength instanceof CellSignalStrengthNr) {
                        CellSignalStrengthNr nrStrength = (CellSignalStrengthNr) bestStrength;
                        int ssRsrp = nrStrength.getSsRsrp();
                        int ssRsrq = nrStrength.getSsRsrq();
                        int ssSinr = nrStrength.getSsSinr();
                        int csiRsrp = nrStrength.getCsiRsrp();
                        int csiRsrq = nrStrength.getCsiRsrq();
                        int csiSinr = nrStrength.getCsiSinr();
                        // SS readings take precedence over CSI ones. With SS-RSRP unreported and
                        // CSI-RSRP -100, the stored RSRP is -100.
                        if (isRsrpValid(ssRsrp)) mServingCellInfo.setRsrp(ssRsrp);
                        else if (isRsrpValid(csiRsrp)) mServingCellInfo.setRsrp(csiRsrp);
                        // Four candidates in order: SS-SINR, CSI-SINR, SS-RSRQ, CSI-RSRQ. The
                        // first that passes its range check is stored as SNR.
                        if (isSinrValid(ssSinr)) mServingCellInfo.setSnr(ssSinr);
                        else if (isSinrValid(csiSinr)) mServingCellInfo.setSnr(csiSinr);
                        else if (isRsrqValid(ssRsrq)) mServingCellInfo.setSnr(ssRsrq);
                        else if (isRsrqValid(csiRsrq)) mServingCellInfo.setSnr(csiRsrq);
                    }
                }
                return;
            }
            // Legacy values when no per-RAT cell signal strengths are reported
            try {
                // Every legacy source below writes into the same two fields whenever it passes its
                // range check, so the last valid one wins. The order is GSM, CDMA, LTE, then NR,
                // and a valid NR SS value overrides all the others.
                int gsmStrength = signalStrength.getGsmSignalStrength();
                if (gsmStrength != 99) {
                    // Converts the GSM signal value to dBm. 99 means unknown and is skipped. A
                    // value of 20 gives 20 * 2 - 113 = -73, and the range 0 to 31 maps to -113 to
                    // -51, all inside the RSRP window.
                    int dbm = gsmStrength * 2 - 113;
                    if (isRsrpValid(dbm)) mServingCellInfo.setRsrp(dbm);
                }
                // The CDMA Ec/Io is stored as SNR if it falls in the SINR window.
                int cdmaDbm = signalStrength.getCdmaDbm();
                int cdmaEcio = signalStrength.getCdmaEcio();
                if (isRsrpValid(cdmaDbm)) mServingCellInfo.setRsrp(cdmaDbm);
                if (isSinrValid(cdmaEcio)) mServingCellInfo.setSnr(cdmaEcio);
                // The LTE getters are reached by reflection in their own try, so a missing method
                // ends only this group. The NR getters that follow sit outside it, and a failure
                // there ends the whole legacy block.
                try {
                    Object lteRsrpObj = signalStrength.getClass().getMethod("getLteRsrp").invoke(signalStrength);
                    if (lteRsrpObj instanceof Integer) {
                        int lteRsrp = (Integer) lteRsrpObj;
                        if (isRsrpValid(lteRsrp)) mServingCellInfo.setRsrp(lteRsrp);
                    }
                    Object lteRsrqObj = signalStrength.getClass().getMethod("getLteRsrq").invoke(signalStrength);
                    if (lteRsrqObj instanceof Integer) {
                        int lteRsrq = (Integer) lteRsrqObj;
                        if (isRsrqValid(lteRsrq)) mServingCellInfo.setSnr(lteRsrq);
                    }
                    Object lteSinrObj = signalStrength.getClass().getMethod("getLteSinr").invoke(signalStrength);
                    if (lteSinrObj instanceof Integer) {
                        int lteSinr = (Integer) lteSinrObj;
                        if (isSinrValid(lteSinr)) mServingCellInfo.setSnr(lteSinr);
                    }
                } catch (Exception ignored) {
                }
                // The NR lookups have no inner try. If getNrSsRsrp is missing, NR RSRQ and SINR
                // are not read either, but values already written above stay.
                Object nrSsRsrpObj = signalStrength.getClass().getMethod("getNrSsRsrp").invoke(signalStrength);
                if (nrSsRsrpObj instanceof Integer) {
                    int nrSsRsrp = (Integer) nrSsRsrpObj;
                    if (isRsrpValid(nrSsRsrp)) mServingCellInfo.setRsrp(nrSsRsrp);
                }
                Object nrSsRsrqObj = signalStrength.getClass().getMethod("getNrSsRsrq").invoke(signalStrength);
                if (nrSsRsrqObj instanceof Integer) {
                    int nrSsRsrq = (Integer) nrSsRsrqObj;
                    if (isRsrqValid(nrSsRsrq)) mServingCellInfo.setSnr(nrSsRsrq);
                }
                Object nrSsSinrObj = signalStrength.getClass().getMethod("getNrSsSinr").invoke(signalStrength);
                if (nrSsSinrObj instanceof Integer) {
                    int nrSsSinr = (Integer) nrSsSinrObj;
                    if (isSinrValid(nrSsSinr)) mServingCellInfo.setSnr(nrSsSinr);
                }
            } catch (Exception ignored) {
            }
        } catch (Exception e) {
            Log.e(TAG, "Error processing cell signal strengths: " + e.getMessage());
        }
    }
    /**
     * Names only EUTRAN and NGRAN. Any other type is returned with its number, so GERAN (1) gives
     * "UNKNOWN(1)".
     */
    private String getAccessNetworkTypeString(int accessNetworkType) {
        switch (accessNetworkType) {
            case AccessNetworkConstants.AccessNetworkType.EUTRAN:
                return "EUTRAN";
            case AccessNetworkConstants.AccessNetworkType.NGRAN:
                return "NGRAN";
            default:
                return "UNKNOWN(" + accessNetworkType + ")";
        }
    }
    /**
     * Returns -1 when the default TelephonyManager had to be used.
     */
    public int getCurrentSubId() {
        return mDdsSubId;
    }
    /**
     * True once a manager was bound to a subscription. It says nothing about whether that SIM is
     * currently in service.
     */
    public boolean isSimAvailable() {
        return mDdsSubId != SubscriptionManager.INVALID_SUBSCRIPTION_ID;
    }
    /**
     * Passing LISTEN_NONE for the same listener stops both callbacks. Later getServingCellInfo
     * calls still work because they pull values directly.
     */
    public void unregisterListeners() {
        try {
            if (mTelephonyManager != null) {
                mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error unregistering listeners: " + e.getMessage());
        }
    }
    /**
     * Maps an LTE downlink EARFCN to a band number by fixed ranges, checked in order. 1300 gives
     * band 3, 9500 gives band 28, and a value outside every listed range, such as 5000, gives -1.
     */
    private int getBandFromEarfcn(int earfcn) {
        if (earfcn >= 0 && earfcn <= 599) return 1;
        if (earfcn >= 600 && earfcn <= 1199) return 2;
        if (earfcn >= 1200 && earfcn <= 1949) return 3;
        if (earfcn >= 1950 && earfcn <= 2399) return 4;
        if (earfcn >= 2400 && earfcn <= 2649) return 5;
        if (earfcn >= 2750 && earfcn <= 3449) return 7;
        if (earfcn >= 3450 && earfcn <= 3799) return 8;
        if (earfcn >= 9160 && earfcn <= 9769) return 28;
        if (earfcn >= 37750 && earfcn <= 38249) return 38;
        if (earfcn >= 38250 && earfcn <= 38649) return 39;
        if (earfcn >= 38650 && earfcn <= 39649) return 40;
        if (earfcn >= 39650 && earfcn <= 41589) return 41;
        return -1;
    }
    /**
     * Maps an NR-ARFCN to a band by fixed ranges, checked top to bottom, so the first matching
     * range decides. 630000 gives band 78. 530000 lies in both the band 7 and band 41 ranges and
     * returns 7, because band 7 is tested first.
     */
    private int getBandFromNrArfcn(int nrarfcn) {
        if (nrarfcn >= 422000 && nrarfcn <= 434000) return 1;
        if (nrarfcn >= 361000 && nrarfcn <= 376000) return 3;
        if (nrarfcn >= 173800 && nrarfcn <= 179800) return 5;
        if (nrarfcn >= 524000 && nrarfcn <= 538000) return 7;
        if (nrarfcn >= 185000 && nrarfcn <= 192000) return 8;
        if (nrarfcn >= 151600 && nrarfcn <= 160600) return 28;
        if (nrarfcn >= 499200 && nrarfcn <= 537999) return 41;
        if (nrarfcn >= 620000 && nrarfcn <= 653333) return 78;
        if (nrarfcn >= 693334 && nrarfcn <= 733333) return 79;
        return -1;
    }
    /**
     * Maps a RIL radio technology code to a TelephonyManager network type. The two numberings
     * differ for 5 to 11 (IS95B to CDMA, 1xRTT, EVDO 0/A, HSDPA, HSUPA, HSPA), RIL 13 and 14 swap,
     * and RIL 19 folds into the LTE network type. Unknown codes give NETWORK_TYPE_UNKNOWN.
     */
    private int getNetworkTypeFromRilRadioTech(int rilRadioTech) {
        switch (rilRadioTech) {
            case 1: return TelephonyManager.NETWORK_TYPE_GPRS;
            case 2: return TelephonyManager.NETWORK_TYPE_EDGE;
            case 3: return TelephonyManager.NETWORK_TYPE_UMTS;
            case 4: return TelephonyManager.NETWORK_TYPE_CDMA;
            case 5: return TelephonyManager.NETWORK_TYPE_CDMA;
            case 6: return TelephonyManager.NETWORK_TYPE_1xRTT;
            case 7: return TelephonyManager.NETWORK_TYPE_EVDO_0;
            case 8: return TelephonyManager.NETWORK_TYPE_EVDO_A;
            case 9: return TelephonyManager.NETWORK_TYPE_HSDPA;
            case 10: return TelephonyManager.NETWORK_TYPE_HSUPA;
            case 11: return TelephonyManager.NETWORK_TYPE_HSPA;
            case 12: return TelephonyManager.NETWORK_TYPE_EVDO_B;
            case 13: return TelephonyManager.NETWORK_TYPE_EHRPD;
            case 14: return TelephonyManager.NETWORK_TYPE_LTE;
            case 15: return TelephonyManager.NETWORK_TYPE_HSPAP;
            case 16: return TelephonyManager.NETWORK_TYPE_GSM;
            case 17: return TelephonyManager.NETWORK_TYPE_TD_SCDMA;
            case 18: return TelephonyManager.NETWORK_TYPE_IWLAN;
            case 19: return TelephonyManager.NETWORK_TYPE_LTE;
            case 20: return TelephonyManager.NETWORK_TYPE_NR;
            default: return TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
    }
    /**
     * Groups RIL codes into access network types, the RAT values the process methods set: EUTRAN
     * for codes 14 and 19, NGRAN for 20. Unlisted codes give UNKNOWN, the value needsNetworkInfo
     * treats as unset.
     */
    private int getRatTypeFromRilRadioTech(int rilRadioTech) {
        switch (rilRadioTech) {
            case 1:
            case 2:
            case 16:
                return AccessNetworkType.GERAN;
            case 3:
            case 9:
            case 10:
            case 11:
            case 15:
            case 17:
                return AccessNetworkType.UTRAN;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 12:
            case 13:
                return AccessNetworkType.CDMA2000;
            case 14:
            case 19:
                return AccessNetworkType.EUTRAN;
            case 20:
                return AccessNetworkType.NGRAN;
            default:
                return AccessNetworkType.UNKNOWN;
        }
    }
}
