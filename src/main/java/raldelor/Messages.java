package raldelor;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

public final class Messages {
    private Messages() {}
    /**
     * The body is empty, so this registers nothing with the given registry.
     */
    public static void registerAllExtensions(
            ExtensionRegistryLite registry) {
    }

    /**
     * Response envelope: the payload is a oneof, so at most one member is active at a time.
     * payloadCase_ holds the active member's field number and payload_ holds its message. Setting
     * any member replaces whichever member was active before.
     */
    public static final class KaspadResponse extends
            GeneratedMessageLite<
                    KaspadResponse, KaspadResponse.Builder> implements
            // @@protoc_insertion_point(message_implements:raldelor.KaspadResponse)
    KaspadResponseOrBuilder {
        /**
         * Declared volatile so that a parser written by one thread becomes visible to other
         * threads without locking.
         */
        private static volatile Parser<KaspadResponse> PARSER;
        /**
         * This must be initialized before the static block below runs. Java runs static
         * initializers in textual order, so moving the block above this line would register null.
         */
        private static final KaspadResponse DEFAULT_INSTANCE = new KaspadResponse();

        static {
            // Registers the default instance against this class so that GeneratedMessageLite can
            // look it up by class.
            GeneratedMessageLite.registerDefaultInstance(KaspadResponse.class, DEFAULT_INSTANCE);
        }

        private KaspadResponse() {}
        /**
         * 0 means no member is set. Whenever this is non-zero, payload_ must hold a message of the
         * type that matches this number, because the getters cast payload_ on that basis.
         */
        private int payloadCase_ = 0;
        /**
         * Kept as Object because the same slot holds every member type. It is null only when
         * payloadCase_ is 0.
         */
        private Object payload_;
        /**
         * The case is derived from the stored number alone, so it depends on payloadCase_ and
         * payload_ being kept in step.
         */
        @Override
        public PayloadCase
        getPayloadCase() {
            return PayloadCase.forNumber(
                    payloadCase_);
        }

        /**
         * Both fields are reset together so that the invariant between them holds.
         */
        private void clearPayload() {
            payloadCase_ = 0;
            payload_ = null;
        }

        /**
         * These numbers are the wire tags for the oneof members, so changing one breaks decoding
         * against any peer that uses the old number. Declaration order has no effect on the wire.
         * For example, 1066 is declared between 1051 and 1053, and 1105, 1103 and 1101 come after
         * 1115.
         */
        public static final int GETCURRENTNETWORKRESPONSE_FIELD_NUMBER = 1002;

        public static final int SUBMITBLOCKRESPONSE_FIELD_NUMBER = 1004;

        public static final int GETBLOCKTEMPLATERESPONSE_FIELD_NUMBER = 1006;

        public static final int NOTIFYBLOCKADDEDRESPONSE_FIELD_NUMBER = 1008;

        public static final int BLOCKADDEDNOTIFICATION_FIELD_NUMBER = 1009;

        public static final int GETPEERADDRESSESRESPONSE_FIELD_NUMBER = 1011;

        public static final int GETSINKRESPONSE_FIELD_NUMBER = 1013;

        public static final int GETMEMPOOLENTRYRESPONSE_FIELD_NUMBER = 1015;

        public static final int GETCONNECTEDPEERINFORESPONSE_FIELD_NUMBER = 1017;

        public static final int ADDPEERRESPONSE_FIELD_NUMBER = 1019;

        public static final int SUBMITTRANSACTIONRESPONSE_FIELD_NUMBER = 1021;

        public static final int NOTIFYVIRTUALCHAINCHANGEDRESPONSE_FIELD_NUMBER = 1023;

        public static final int VIRTUALCHAINCHANGEDNOTIFICATION_FIELD_NUMBER = 1024;

        public static final int GETBLOCKRESPONSE_FIELD_NUMBER = 1026;

        public static final int GETSUBNETWORKRESPONSE_FIELD_NUMBER = 1028;

        public static final int GETVIRTUALCHAINFROMBLOCKRESPONSE_FIELD_NUMBER = 1030;

        public static final int GETBLOCKSRESPONSE_FIELD_NUMBER = 1032;

        public static final int GETBLOCKCOUNTRESPONSE_FIELD_NUMBER = 1034;

        public static final int GETBLOCKDAGINFORESPONSE_FIELD_NUMBER = 1036;

        public static final int RESOLVEFINALITYCONFLICTRESPONSE_FIELD_NUMBER = 1038;

        public static final int NOTIFYFINALITYCONFLICTRESPONSE_FIELD_NUMBER = 1040;

        public static final int FINALITYCONFLICTNOTIFICATION_FIELD_NUMBER = 1041;

        public static final int FINALITYCONFLICTRESOLVEDNOTIFICATION_FIELD_NUMBER = 1042;

        public static final int GETMEMPOOLENTRIESRESPONSE_FIELD_NUMBER = 1044;

        public static final int SHUTDOWNRESPONSE_FIELD_NUMBER = 1046;

        public static final int GETHEADERSRESPONSE_FIELD_NUMBER = 1048;

        public static final int NOTIFYUTXOSCHANGEDRESPONSE_FIELD_NUMBER = 1050;

        public static final int UTXOSCHANGEDNOTIFICATION_FIELD_NUMBER = 1051;

        public static final int STOPNOTIFYINGUTXOSCHANGEDRESPONSE_FIELD_NUMBER = 1066;

        public static final int GETUTXOSBYADDRESSESRESPONSE_FIELD_NUMBER = 1053;

        public static final int GETSINKBLUESCORERESPONSE_FIELD_NUMBER = 1055;

        public static final int NOTIFYSINKBLUESCORECHANGEDRESPONSE_FIELD_NUMBER = 1057;

        public static final int SINKBLUESCORECHANGEDNOTIFICATION_FIELD_NUMBER = 1058;

        public static final int BANRESPONSE_FIELD_NUMBER = 1060;

        public static final int UNBANRESPONSE_FIELD_NUMBER = 1062;

        public static final int GETINFORESPONSE_FIELD_NUMBER = 1064;

        public static final int NOTIFYPRUNINGPOINTUTXOSETOVERRIDERESPONSE_FIELD_NUMBER = 1068;

        public static final int PRUNINGPOINTUTXOSETOVERRIDENOTIFICATION_FIELD_NUMBER = 1069;

        public static final int STOPNOTIFYINGPRUNINGPOINTUTXOSETOVERRIDERESPONSE_FIELD_NUMBER = 1071;

        public static final int ESTIMATENETWORKHASHESPERSECONDRESPONSE_FIELD_NUMBER = 1073;

        public static final int NOTIFYVIRTUALDAASCORECHANGEDRESPONSE_FIELD_NUMBER = 1075;

        public static final int VIRTUALDAASCORECHANGEDNOTIFICATION_FIELD_NUMBER = 1076;

        public static final int GETBALANCEBYADDRESSRESPONSE_FIELD_NUMBER = 1078;

        public static final int GETBALANCESBYADDRESSESRESPONSE_FIELD_NUMBER = 1080;

        public static final int NOTIFYNEWBLOCKTEMPLATERESPONSE_FIELD_NUMBER = 1082;

        public static final int NEWBLOCKTEMPLATENOTIFICATION_FIELD_NUMBER = 1083;

        public static final int GETMEMPOOLENTRIESBYADDRESSESRESPONSE_FIELD_NUMBER = 1085;

        public static final int GETCOINSUPPLYRESPONSE_FIELD_NUMBER = 1087;

        public static final int PINGRESPONSE_FIELD_NUMBER = 1089;

        public static final int GETMETRICSRESPONSE_FIELD_NUMBER = 1091;

        public static final int GETSERVERINFORESPONSE_FIELD_NUMBER = 1093;

        public static final int GETSYNCSTATUSRESPONSE_FIELD_NUMBER = 1095;

        public static final int GETDAASCORETIMESTAMPESTIMATERESPONSE_FIELD_NUMBER = 1097;

        public static final int GETFEEESTIMATERESPONSE_FIELD_NUMBER = 1107;

        public static final int GETFEEESTIMATEEXPERIMENTALRESPONSE_FIELD_NUMBER = 1109;

        public static final int GETCURRENTBLOCKCOLORRESPONSE_FIELD_NUMBER = 1111;

        public static final int GETUTXORETURNADDRESSRESPONSE_FIELD_NUMBER = 1113;

        public static final int GETVIRTUALCHAINFROMBLOCKV2RESPONSE_FIELD_NUMBER = 1115;

        public static final int GETSYSTEMINFORESPONSE_FIELD_NUMBER = 1105;

        public static final int GETCONNECTIONSRESPONSE_FIELD_NUMBER = 1103;

        public static final int SUBMITTRANSACTIONREPLACEMENTRESPONSE_FIELD_NUMBER = 1101;

        /**
         * Tag 101 lies outside the 1000+ range used by the payload members, so this field sits
         * alongside the oneof rather than inside it.
         */
        public static final int ID_FIELD_NUMBER = 101;
        private long id_;
        @Override
        public long getId() {
            return id_;
        }

        /**
         * Private, like all mutators here, so state changes only from within the class.
         */
        private void setId(long value) {
            id_ = value;
        }

        /**
         * Resets to 0L, which is the default for an int64 field.
         */
        private void clearId() {

            id_ = 0L;
        }

        @Override
        public boolean hasGetCurrentNetworkResponse() {
            return payloadCase_ == 1002;
        }
        @Override
        public Rpc.GetCurrentNetworkResponseMessage getGetCurrentNetworkResponse() {
            if (payloadCase_ == 1002) {
                return (Rpc.GetCurrentNetworkResponseMessage) payload_;
            }
            return Rpc.GetCurrentNetworkResponseMessage.getDefaultInstance();
        }
        private void setGetCurrentNetworkResponse(Rpc.GetCurrentNetworkResponseMessage value) {
            // Calling getClass() on a null value throws NullPointerException before any field is
            // changed. A null argument therefore leaves the current payload untouched.
            value.getClass();
            payload_ = value;
            payloadCase_ = 1002;
        }
        /**
         * The comparison with the default instance is by reference on purpose. Only that exact
         * shared object is treated as "nothing to merge into", and an equal but distinct message
         * still gets merged.
         */
        @SuppressWarnings("ReferenceEquality")
        private void mergeGetCurrentNetworkResponse(Rpc.GetCurrentNetworkResponseMessage value) {
            value.getClass();
            // Field-by-field merging happens only when this same member is already active with
            // real content. In every other case the value simply replaces the payload, dropping
            // any other active member.
            if (payloadCase_ == 1002
                    && payload_ != Rpc.GetCurrentNetworkResponseMessage.getDefaultInstance()) {
                // Copies the current message into a builder, applies the fields from value on top,
                // and rebuilds. buildPartial skips the initialization check that build would do.
                payload_ = Rpc.GetCurrentNetworkResponseMessage.newBuilder((Rpc.GetCurrentNetworkResponseMessage) payload_)
                        .mergeFrom(value).buildPartial();
            } else {
                payload_ = value;
            }
            payloadCase_ = 1002;
        }
        /**
         * Does nothing if a different member is active, so clearing one member never wipes
         * another.
         */
        private void clearGetCurrentNetworkResponse() {
            if (payloadCase_ == 1002) {
                payloadCase_ = 0;
                payload_ = null;
            }
        }

        /**
         * The accessors from here on follow the same pattern as the GetCurrentNetworkResponse
         * accessors above, each keyed to its own field number.
         */
        @Override
        public boolean hasSubmitBlockResponse() {
            return payloadCase_ == 1004;
        }
        @Override
        public Rpc.SubmitBlockResponseMessage getSubmitBlockResponse() {
            if (payloadCase_ == 1004) {
                return (Rpc.SubmitBlockResponseMessage) payload_;
            }
            return Rpc.SubmitBlockResponseMessage.getDefaultInstance();
        }
        private void setSubmitBlockResponse(Rpc.SubmitBlockResponseMessage value) {
            value.getClass();
            payload_ = value;
            payloadCase_ = 1004;
        }
        @SuppressWarnings("ReferenceEquality")
        private void mergeSubmitBlockResponse(Rpc.SubmitBlockResponseMessage value) {
            value.getClass();
            // The same reference check against the default instance applies as in
            // mergeGetCurrentNetworkResponse.
            if (payloadCase_ == 1004
                    && payload_ != Rpc.SubmitBlockResponseMessage.getDefaultInstance()) {
                payload_ = Rpc.SubmitBlockResponseMessage.newBuilder((Rpc.SubmitBlockResponseMessage) payload_)
                        .mergeFrom(value).buildPartial();
            } else {
                payload_ = value;
            }
            payloadCase_ = 1004;
        }
        /**
         * This is a no-op unless 1004 is the active case.
         */
        private void clearSubmitBlockResponse() {
            if (payloadCase_ == 1004) {
                payloadCase_ = 0;
                payload_ = null;
            }
        }

        @Override
        public boolean hasGetBlockTemplateResponse() {
            return payloadCase_ == 1006;
        }
        @Override
        public Rpc.GetBlockTemplateResponseMessage getGetBlockTemplateResponse() {
            if (payloadCase_ == 1006) {
                return (Rpc.GetBlockTemplateResponseMessage) payload_;
            }
            return Rpc.GetBlockTemplateResponseMessage.getDefaultInstance();
        }
        private void setGetBlockTemplateResponse(Rpc.GetBlockTemplateResponseMessage value) {
            value.getClass();
            payload_ = value;
            payloadCase_ = 1006;
        }
        @SuppressWarnings("ReferenceEquality")
        private void mergeGetBlockTemplateResponse(Rpc.GetBlockTemplateResponseMessage value) {
            value.getClass();
            if (payloadCase_ == 1006
                    && payload_ != Rpc.GetBlockTemplateResponseMessage.getDefaultInstance()) {
                payload_ = Rpc.GetBlockTemplateResponseMessage.newBuilder((Rpc.GetBlockTemplateResponseMessage) payload_)
                        .mergeFrom(value).buildPartial();
            } else {
                payload_ = value;
            }
            payloadCase_ = 1006;
        }
        private void clearGetBlockTemplateResponse() {
            if (payloadCase_ == 1006) {
                payloadCase_ = 0;
                payload_ = null;
            }
        }

        @Override
        public boolean hasNotifyBlockAddedResponse() {
            return payloadCase_ == 1008;
        }
        @Override
        public Rpc.NotifyBlockAddedResponseMessage getNotifyBlockAddedResponse() {
            if (payloadCase_ == 1008) {
                return (Rpc.NotifyBlockAddedResponseMessage) payload_;
            }
            return Rpc.NotifyBlockAddedResponseMessage.getDefaultInstance();
        }
        private void setNotifyBlockAddedResponse(Rpc.NotifyBlockAddedResponseMessage value) {
            value.getClass();
            payload_ = value;
            payloadCase_ = 1008;
        }
        @SuppressWarnings("ReferenceEquality")
        private void mergeNotifyBlockAddedResponse(Rpc.NotifyBlockAddedResponseMessage value) {
            value.getClass();
            if (payloadCase_ == 1008
                    && payload_ != Rpc.NotifyBlockAddedResponseMessage.getDefaultInstance()) {
                payload_ = Rpc.NotifyBlockAddedResponseMessage.newBuilder((Rpc.NotifyBlockAddedResponseMessage) payload_)
                        .mergeFrom(value).buildPartial();
            } else {
                payload_ = value;
            }
            payloadCase_ = 1008;
        }
        private void clearNotifyBlockAddedResponse() {
            if (payloadCase_ == 1008) {
                payloadCase_ = 0;
                payload_ = null;
            }
        }

        @Override
        public boolean hasBlockAddedNotification() {
            return payloadCase_ == 1009;
        }
        @Override
        public Rpc.BlockAddedNotificationMessage getBlockAddedNotification() {
            if (payloadCase_ == 1009) {
                return (Rpc.BlockAddedNotificationMessage) payload_;
            }
            return Rpc.BlockAddedNotificationMessage.getDefaultInstance();
        }
        /**
         * Replaces any active payload with this notification under case 1009. A null value throws
         * before any state changes.
         */
        private void setBlockAddedNotification(Rpc.BlockAddedNotificationMessage value) {
            value.getClass();
            payload_ = value;
            payloadCase_ = 1009;
        }
    }

    /**
     * Read-only view of the envelope. For each member, has returns true only when that member is
     * the active payload. In KaspadResponse, the matching getter returns that type's default
     * instance whenever the member is not active.
     */
    public interface KaspadResponseOrBuilder extends MessageLiteOrBuilder {

        Rpc.AddPeerResponseMessage getAddPeerResponse();

        Rpc.BanResponseMessage getBanResponse();

        Rpc.BlockAddedNotificationMessage getBlockAddedNotification();

        Rpc.EstimateNetworkHashesPerSecondResponseMessage getEstimateNetworkHashesPerSecondResponse();

        Rpc.FinalityConflictNotificationMessage getFinalityConflictNotification();

        Rpc.FinalityConflictResolvedNotificationMessage getFinalityConflictResolvedNotification();

        Rpc.GetBalanceByAddressResponseMessage getGetBalanceByAddressResponse();

        Rpc.GetBalancesByAddressesResponseMessage getGetBalancesByAddressesResponse();

        Rpc.GetBlockCountResponseMessage getGetBlockCountResponse();

        Rpc.GetBlockDagInfoResponseMessage getGetBlockDagInfoResponse();

        Rpc.GetBlockResponseMessage getGetBlockResponse();

        Rpc.GetBlockTemplateResponseMessage getGetBlockTemplateResponse();

        Rpc.GetBlocksResponseMessage getGetBlocksResponse();

        Rpc.GetCoinSupplyResponseMessage getGetCoinSupplyResponse();

        Rpc.GetConnectedPeerInfoResponseMessage getGetConnectedPeerInfoResponse();

        Rpc.GetConnectionsResponseMessage getGetConnectionsResponse();

        Rpc.GetCurrentBlockColorResponseMessage getGetCurrentBlockColorResponse();

        Rpc.GetCurrentNetworkResponseMessage getGetCurrentNetworkResponse();

        Rpc.GetDaaScoreTimestampEstimateResponseMessage getGetDaaScoreTimestampEstimateResponse();

        Rpc.GetFeeEstimateExperimentalResponseMessage getGetFeeEstimateExperimentalResponse();

        Rpc.GetFeeEstimateResponseMessage getGetFeeEstimateResponse();

        Rpc.GetHeadersResponseMessage getGetHeadersResponse();

        Rpc.GetInfoResponseMessage getGetInfoResponse();

        Rpc.GetMempoolEntriesByAddressesResponseMessage getGetMempoolEntriesByAddressesResponse();

        Rpc.GetMempoolEntriesResponseMessage getGetMempoolEntriesResponse();

        Rpc.GetMempoolEntryResponseMessage getGetMempoolEntryResponse();

        Rpc.GetMetricsResponseMessage getGetMetricsResponse();

        Rpc.GetPeerAddressesResponseMessage getGetPeerAddressesResponse();

        Rpc.GetServerInfoResponseMessage getGetServerInfoResponse();

        Rpc.GetSinkBlueScoreResponseMessage getGetSinkBlueScoreResponse();

        Rpc.GetSinkResponseMessage getGetSinkResponse();

        Rpc.GetSubnetworkResponseMessage getGetSubnetworkResponse();

        Rpc.GetSyncStatusResponseMessage getGetSyncStatusResponse();

        Rpc.GetSystemInfoResponseMessage getGetSystemInfoResponse();

        Rpc.GetUtxoReturnAddressResponseMessage getGetUtxoReturnAddressResponse();

        Rpc.GetUtxosByAddressesResponseMessage getGetUtxosByAddressesResponse();

        Rpc.GetVirtualChainFromBlockResponseMessage getGetVirtualChainFromBlockResponse();

        Rpc.GetVirtualChainFromBlockV2ResponseMessage getGetVirtualChainFromBlockV2Response();

        /**
         * The id is independent of the payload, so changing the payload never resets it.
         */
        long getId();

        Rpc.NewBlockTemplateNotificationMessage getNewBlockTemplateNotification();

        Rpc.NotifyBlockAddedResponseMessage getNotifyBlockAddedResponse();

        Rpc.NotifyFinalityConflictResponseMessage getNotifyFinalityConflictResponse();

        Rpc.NotifyNewBlockTemplateResponseMessage getNotifyNewBlockTemplateResponse();

        Rpc.NotifyPruningPointUtxoSetOverrideResponseMessage getNotifyPruningPointUtxoSetOverrideResponse();

        Rpc.NotifySinkBlueScoreChangedResponseMessage getNotifySinkBlueScoreChangedResponse();

        Rpc.NotifyUtxosChangedResponseMessage getNotifyUtxosChangedResponse();

        Rpc.NotifyVirtualChainChangedResponseMessage getNotifyVirtualChainChangedResponse();

        Rpc.NotifyVirtualDaaScoreChangedResponseMessage getNotifyVirtualDaaScoreChangedResponse();

        /**
         * Reports which single member is active, derived from the stored field number.
         */
        KaspadResponse.PayloadCase getPayloadCase();

        Rpc.PingResponseMessage getPingResponse();

        Rpc.PruningPointUtxoSetOverrideNotificationMessage getPruningPointUtxoSetOverrideNotification();

        Rpc.ResolveFinalityConflictResponseMessage getResolveFinalityConflictResponse();

        Rpc.ShutdownResponseMessage getShutdownResponse();

        Rpc.SinkBlueScoreChangedNotificationMessage getSinkBlueScoreChangedNotification();

        Rpc.StopNotifyingPruningPointUtxoSetOverrideResponseMessage getStopNotifyingPruningPointUtxoSetOverrideResponse();

        Rpc.StopNotifyingUtxosChangedResponseMessage getStopNotifyingUtxosChangedResponse();

        Rpc.SubmitBlockResponseMessage getSubmitBlockResponse();

        Rpc.SubmitTransactionReplacementResponseMessage getSubmitTransactionReplacementResponse();

        Rpc.SubmitTransactionResponseMessage getSubmitTransactionResponse();

        Rpc.UnbanResponseMessage getUnbanResponse();

        Rpc.UtxosChangedNotificationMessage getUtxosChangedNotification();

        Rpc.VirtualChainChangedNotificationMessage getVirtualChainChangedNotification();

        Rpc.VirtualDaaScoreChangedNotificationMessage getVirtualDaaScoreChangedNotification();

        boolean hasAddPeerResponse();

        boolean hasBanResponse();

        boolean hasBlockAddedNotification();

        boolean hasEstimateNetworkHashesPerSecondResponse();

        boolean hasFinalityConflictNotification();

        boolean hasFinalityConflictResolvedNotification();

        boolean hasGetBalanceByAddressResponse();

        boolean hasGetBalancesByAddressesResponse();

        boolean hasGetBlockCountResponse();

        boolean hasGetBlockDagInfoResponse();

        boolean hasGetBlockResponse();

        boolean hasGetBlockTemplateResponse();

        boolean hasGetBlocksResponse();

        boolean hasGetCoinSupplyResponse();

        boolean hasGetConnectedPeerInfoResponse();

        boolean hasGetConnectionsResponse();

        boolean hasGetCurrentBlockColorResponse();

        boolean hasGetCurrentNetworkResponse();

        boolean hasGetDaaScoreTimestampEstimateResponse();

        boolean hasGetFeeEstimateExperimentalResponse();

        boolean hasGetFeeEstimateResponse();

        boolean hasGetHeadersResponse();

        boolean hasGetInfoResponse();

        boolean hasGetMempoolEntriesByAddressesResponse();

        boolean hasGetMempoolEntriesResponse();

        boolean hasGetMempoolEntryResponse();

        boolean hasGetMetricsResponse();

        boolean hasGetPeerAddressesResponse();

        boolean hasGetServerInfoResponse();

        boolean hasGetSinkBlueScoreResponse();

        boolean hasGetSinkResponse();

        boolean hasGetSubnetworkResponse();

        boolean hasGetSyncStatusResponse();

        boolean hasGetSystemInfoResponse();

        boolean hasGetUtxoReturnAddressResponse();

        boolean hasGetUtxosByAddressesResponse();

        boolean hasGetVirtualChainFromBlockResponse();

        boolean hasGetVirtualChainFromBlockV2Response();

        boolean hasNewBlockTemplateNotification();

        boolean hasNotifyBlockAddedResponse();

        boolean hasNotifyFinalityConflictResponse();

        boolean hasNotifyNewBlockTemplateResponse();

        boolean hasNotifyPruningPointUtxoSetOverrideResponse();

        boolean hasNotifySinkBlueScoreChangedResponse();

        boolean hasNotifyUtxosChangedResponse();

        boolean hasNotifyVirtualChainChangedResponse();

        boolean hasNotifyVirtualDaaScoreChangedResponse();

        boolean hasPingResponse();

        boolean hasPruningPointUtxoSetOverrideNotification();

        boolean hasResolveFinalityConflictResponse();

        boolean hasShutdownResponse();

        boolean hasSinkBlueScoreChangedNotification();

        boolean hasStopNotifyingPruningPointUtxoSetOverrideResponse();

        boolean hasStopNotifyingUtxosChangedResponse();

        boolean hasSubmitBlockResponse();

        boolean hasSubmitTransactionReplacementResponse();

        boolean hasSubmitTransactionResponse();

        boolean hasUnbanResponse();

        boolean hasUtxosChangedNotification();

        boolean hasVirtualChainChangedNotification();

        boolean hasVirtualDaaScoreChangedNotification();
    }

}
