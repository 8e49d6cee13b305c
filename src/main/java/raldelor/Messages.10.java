package raldelor;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

public final class Messages {
    /**
     * Request envelope: an id plus at most one request message, chosen by payloadCase_.
     */
    public static final class KaspadRequest extends
            GeneratedMessageLite<KaspadRequest, KaspadRequest.Builder> implements
            KaspadRequestOrBuilder {
        /**
         * Wire field numbers of the payload oneof. They are listed by name, not by number. Each
         * one must match the number compared against payloadCase_ in the matching accessors, and a
         * number must never be reused for a different request type.
         */
        public static final int ADDPEERREQUEST_FIELD_NUMBER = 1018;
        public static final int BANREQUEST_FIELD_NUMBER = 1059;
        public static final int ESTIMATENETWORKHASHESPERSECONDREQUEST_FIELD_NUMBER = 1072;
        public static final int GETBALANCEBYADDRESSREQUEST_FIELD_NUMBER = 1077;
        public static final int GETBALANCESBYADDRESSESREQUEST_FIELD_NUMBER = 1079;
        public static final int GETBLOCKCOUNTREQUEST_FIELD_NUMBER = 1033;
        public static final int GETBLOCKDAGINFOREQUEST_FIELD_NUMBER = 1035;
        public static final int GETBLOCKREQUEST_FIELD_NUMBER = 1025;
        public static final int GETBLOCKSREQUEST_FIELD_NUMBER = 1031;
        public static final int GETBLOCKTEMPLATEREQUEST_FIELD_NUMBER = 1005;
        public static final int GETCOINSUPPLYREQUEST_FIELD_NUMBER = 1086;
        public static final int GETCONNECTEDPEERINFOREQUEST_FIELD_NUMBER = 1016;
        public static final int GETCONNECTIONSREQUEST_FIELD_NUMBER = 1102;
        public static final int GETCURRENTBLOCKCOLORREQUEST_FIELD_NUMBER = 1110;
        public static final int GETCURRENTNETWORKREQUEST_FIELD_NUMBER = 1001;
        public static final int GETDAASCORETIMESTAMPESTIMATEREQUEST_FIELD_NUMBER = 1096;
        public static final int GETFEEESTIMATEEXPERIMENTALREQUEST_FIELD_NUMBER = 1108;
        public static final int GETFEEESTIMATEREQUEST_FIELD_NUMBER = 1106;
        public static final int GETHEADERSREQUEST_FIELD_NUMBER = 1047;
        public static final int GETINFOREQUEST_FIELD_NUMBER = 1063;
        public static final int GETMEMPOOLENTRIESBYADDRESSESREQUEST_FIELD_NUMBER = 1084;
        public static final int GETMEMPOOLENTRIESREQUEST_FIELD_NUMBER = 1043;
        public static final int GETMEMPOOLENTRYREQUEST_FIELD_NUMBER = 1014;
        public static final int GETMETRICSREQUEST_FIELD_NUMBER = 1090;
        public static final int GETPEERADDRESSESREQUEST_FIELD_NUMBER = 1010;
        public static final int GETSERVERINFOREQUEST_FIELD_NUMBER = 1092;
        public static final int GETSINKBLUESCOREREQUEST_FIELD_NUMBER = 1054;
        public static final int GETSINKREQUEST_FIELD_NUMBER = 1012;
        public static final int GETSUBNETWORKREQUEST_FIELD_NUMBER = 1027;
        public static final int GETSYNCSTATUSREQUEST_FIELD_NUMBER = 1094;
        public static final int GETSYSTEMINFOREQUEST_FIELD_NUMBER = 1104;
        public static final int GETUTXORETURNADDRESSREQUEST_FIELD_NUMBER = 1112;
        public static final int GETUTXOSBYADDRESSESREQUEST_FIELD_NUMBER = 1052;
        public static final int GETVIRTUALCHAINFROMBLOCKREQUEST_FIELD_NUMBER = 1029;
        public static final int GETVIRTUALCHAINFROMBLOCKV2REQUEST_FIELD_NUMBER = 1114;
        /**
         * Field number of the id, outside the payload oneof, so setting or clearing a payload
         * never changes it.
         */
        public static final int ID_FIELD_NUMBER = 101;
        public static final int NOTIFYBLOCKADDEDREQUEST_FIELD_NUMBER = 1007;
        public static final int NOTIFYFINALITYCONFLICTREQUEST_FIELD_NUMBER = 1039;
        public static final int NOTIFYNEWBLOCKTEMPLATEREQUEST_FIELD_NUMBER = 1081;
        public static final int NOTIFYPRUNINGPOINTUTXOSETOVERRIDEREQUEST_FIELD_NUMBER = 1067;
        public static final int NOTIFYSINKBLUESCORECHANGEDREQUEST_FIELD_NUMBER = 1056;
        public static final int NOTIFYUTXOSCHANGEDREQUEST_FIELD_NUMBER = 1049;
        public static final int NOTIFYVIRTUALCHAINCHANGEDREQUEST_FIELD_NUMBER = 1022;
        public static final int NOTIFYVIRTUALDAASCORECHANGEDREQUEST_FIELD_NUMBER = 1074;
        /**
         * Volatile so a parser stored by one thread is seen fully built by the others.
         */
        private static volatile Parser<KaspadRequest> PARSER;
        public static final int PINGREQUEST_FIELD_NUMBER = 1088;
        public static final int RESOLVEFINALITYCONFLICTREQUEST_FIELD_NUMBER = 1037;
        public static final int SHUTDOWNREQUEST_FIELD_NUMBER = 1045;
        public static final int STOPNOTIFYINGPRUNINGPOINTUTXOSETOVERRIDEREQUEST_FIELD_NUMBER = 1070;
        public static final int STOPNOTIFYINGUTXOSCHANGEDREQUEST_FIELD_NUMBER = 1065;
        public static final int SUBMITBLOCKREQUEST_FIELD_NUMBER = 1003;
        public static final int SUBMITTRANSACTIONREPLACEMENTREQUEST_FIELD_NUMBER = 1100;
        public static final int SUBMITTRANSACTIONREQUEST_FIELD_NUMBER = 1020;
        public static final int UNBANREQUEST_FIELD_NUMBER = 1061;
        /**
         * Shared immutable empty message. The accessors return default instances when their member
         * is not set, and the merge methods compare against them by identity.
         */
        private static final KaspadRequest DEFAULT_INSTANCE = new KaspadRequest();
        private long id_;
        // Holds the message of whichever oneof field payloadCase_ names
        private Object payload_;
        /**
         * 0 means no member of the payload oneof is set and payload_ is null. Any other value is
         * the field number of the message held in payload_, for example 1003 for the submit-block
         * request.
         */
        private int payloadCase_ = 0;

        static {
            // Registers the shared default instance with the runtime so it can be found from the
            // class. DEFAULT_INSTANCE is declared above this block, and static initializers run in
            // text order, so it is already built here. Moving the declaration below this block
            // would register null.
            GeneratedMessageLite.registerDefaultInstance(KaspadRequest.class, DEFAULT_INSTANCE);
        }

        /**
         * Private so instances come only from within this class.
         */
        private KaspadRequest() {
        }

        @Override
        public PayloadCase getPayloadCase() {
            return PayloadCase.forNumber(payloadCase_);
        }

        /**
         * Resets the oneof to empty whichever member was set. Afterwards every hasX() returns
         * false and every getX() returns the default instance.
         */
        private void clearPayload() {
            payloadCase_ = 0;
            payload_ = null;
        }

        /**
         * Returns 0 when the id was never set or was cleared. Such a message cannot be told apart
         * from one with an explicit id of 0.
         */
        @Override
        public long getId() {
            return id_;
        }

        /**
         * Private mutators change this instance directly. Outside code changes a copy through the
         * Builder instead.
         */
        private void setId(long value) {
            id_ = value;
        }

        private void clearId() {
            id_ = 0L;
        }

        @Override
        public boolean hasGetCurrentNetworkRequest() {
            return payloadCase_ == 1001;
        }

        @Override
        public Rpc.GetCurrentNetworkRequestMessage getGetCurrentNetworkRequest() {
            // Never returns null. When another member or no member is set, the caller gets the
            // type's default instance, so check hasGetCurrentNetworkRequest() to tell an unset
            // payload from an empty one.
            if (payloadCase_ == 1001) {
                return (Rpc.GetCurrentNetworkRequestMessage) payload_;
            }
            return Rpc.GetCurrentNetworkRequestMessage.getDefaultInstance();
        }

        /**
         * Setting any member replaces whatever payload was there before, because all members share
         * payload_. Only the last setter called survives.
         */
        private void setGetCurrentNetworkRequest(Rpc.GetCurrentNetworkRequestMessage value) {
            // Fails with NullPointerException on null before payload_ or payloadCase_ change, so a
            // null argument leaves the message as it was.
            value.getClass();
            payload_ = value;
            payloadCase_ = 1001;
        }

        private void mergeGetCurrentNetworkRequest(Rpc.GetCurrentNetworkRequestMessage value) {
            value.getClass();
            // Merges only when this case is already active and holds something other than the
            // shared default instance. Merging into the default gives the same result as taking
            // the new value outright, so that path skips building a copy.
            if (payloadCase_ == 1001 && payload_ != Rpc.GetCurrentNetworkRequestMessage.getDefaultInstance()) {
                // Merges field by field into a fresh copy rather than changing the stored message
                // in place. buildPartial does not reject a result that is missing fields. Example:
                // if the stored message sets field A and the value sets field B, the result has
                // both.
                payload_ = Rpc.GetCurrentNetworkRequestMessage.newBuilder((Rpc.GetCurrentNetworkRequestMessage) payload_)
                        .mergeFrom(value).buildPartial();
            } else {
                // Holds the argument itself, without copying. This branch also covers switching
                // from another case, so the previous payload is dropped rather than merged.
                payload_ = value;
            }
            payloadCase_ = 1001;
        }

        private void clearGetCurrentNetworkRequest() {
            // Clears only when this member is the active one. Calling it while another member is
            // set leaves that payload in place.
            if (payloadCase_ == 1001) {
                payloadCase_ = 0;
                payload_ = null;
            }
        }

        @Override
        public boolean hasSubmitBlockRequest() {
            return payloadCase_ == 1003;
        }

        @Override
        public Rpc.SubmitBlockRequestMessage getSubmitBlockRequest() {
            if (payloadCase_ == 1003) {
                return (Rpc.SubmitBlockRequestMessage) payload_;
            }
            return Rpc.SubmitBlockRequestMessage.getDefaultInstance();
        }

        private void setSubmitBlockRequest(Rpc.SubmitBlockRequestMessage value) {
            value.getClass();
            payload_ = value;
            payloadCase_ = 1003;
        }

        private void mergeSubmitBlockRequest(Rpc.SubmitBlockRequestMessage value) {
            value.getClass();
            if (payloadCase_ == 1003 && payload_ != Rpc.SubmitBlockRequestMessage.getDefaultInstance()) {
                payload_ = Rpc.SubmitBlockRequestMessage.newBuilder((Rpc.SubmitBlockRequestMessage) payload_)
                        .mergeFrom(value).buildPartial();
            } else {
                payload_ = value;
            }
            payloadCase_ = 1003;
        }

        private void clearSubmitBlockRequest() {
            if (payloadCase_ == 1003) {
                payloadCase_ = 0;
                payload_ = null;
            }
        }

        @Override
        public boolean hasGetBlockTemplateRequest() {
            return payloadCase_ == 1005;
        }

        @Override
        public Rpc.GetBlockTemplateRequestMessage getGetBlockTemplateRequest() {
            if (payloadCase_ == 1005) {
                return (Rpc.GetBlockTemplateRequestMessage) payload_;
            }
            return Rpc.GetBlockTemplateRequestMessage.getDefaultInstance();
        }

        private void setGetBlockTemplateRequest(Rpc.GetBlockTemplateRequestMessage value) {
            value.getClass();
            payload_ = value;
            payloadCase_ = 1005;
        }

        private void mergeGetBlockTemplateRequest(Rpc.GetBlockTemplateRequestMessage value) {
            value.getClass();
            if (payloadCase_ == 1005 && payload_ != Rpc.GetBlockTemplateRequestMessage.getDefaultInstance()) {
                payload_ = Rpc.GetBlockTemplateRequestMessage.newBuilder((Rpc.GetBlockTemplateRequestMessage) payload_)
                        .mergeFrom(value).buildPartial();
            } else {
                payload_ = value;
            }
            payloadCase_ = 1005;
        }

        private void clearGetBlockTemplateRequest() {
            if (payloadCase_ == 1005) {
                payloadCase_ = 0;
                payload_ = null;
            }
        }

        @Override
        public boolean hasNotifyBlockAddedRequest() {
            return payloadCase_ == 1007;
        }

        @Override
        public Rpc.NotifyBlockAddedRequestMessage getNotifyBlockAddedRequest() {
            if (payloadCase_ == 1007) {
                return (Rpc.NotifyBlockAddedRequestMessage) payload_;
            }
            return Rpc.NotifyBlockAddedRequestMessage.getDefaultInstance();
        }

        private void setNotifyBlockAddedRequest(Rpc.NotifyBlockAddedRequestMessage value) {
            value.getClass();
            payload_ = value;
            payloadCase_ = 1007;
        }

        private void mergeNotifyBlockAddedRequest(Rpc.NotifyBlockAddedRequestMessage value) {
            value.getClass();
            if (payloadCase_ == 1007 && payload_ != Rpc.NotifyBlockAddedRequestMessage.getDefaultInstance()) {
                payload_ = Rpc.NotifyBlockAddedRequestMessage.newBuilder((Rpc.NotifyBlockAddedRequestMessage) payload_)
                        .mergeFrom(value).buildPartial();
            } else {
                payload_ = value;
            }
            payloadCase_ = 1007;
        }

        private void clearNotifyBlockAddedRequest() {
            if (payloadCase_ == 1007) {
                payloadCase_ = 0;
                payload_ = null;
            }
        }

        @Override
        public boolean hasGetPeerAddressesRequest() {
            return payloadCase_ == 1010;
        }

        @Override
        public Rpc.GetPeerAddressesRequestMessage getGetPeerAddressesRequest() {
            if (payloadCase_ == 1010) {
                return (Rpc.GetPeerAddressesRequestMessage) payload_;
            }
            return Rpc.GetPeerAddressesRequestMessage.getDefaultInstance();
        }

        private void setGetPeerAddressesRequest(Rpc.GetPeerAddressesRequestMessage value) {
            value.getClass();
            payload_ = value;
            payloadCase_ = 1010;
        }

        private void mergeGetPeerAddressesRequest(Rpc.GetPeerAddressesRequestMessage value) {
            value.getClass();
            if (payloadCase_ == 1010 && payload_ != Rpc.GetPeerAddressesRequestMessage.getDefaultInstance()) {
                payload_ = Rpc.GetPeerAddressesRequestMessage.newBuilder((Rpc.GetPeerAddressesRequestMessage) payload_)
                        .mergeFrom(value).buildPartial();
            } else {
                payload_ = value;
            }
            payloadCase_ = 1010;
        }

        private void clearGetPeerAddressesRequest() {
            if (payloadCase_ == 1010) {
                payloadCase_ = 0;
                payload_ = null;
            }
        }

        @Override
        public boolean hasGetSinkRequest() {
            return payloadCase_ == 1012;
        }

        @Override
        public Rpc.GetSinkRequestMessage getGetSinkRequest() {
            if (payloadCase_ == 1012) {
                return (Rpc.GetSinkRequestMessage) payload_;
            }
            return Rpc.GetSinkRequestMessage.getDefaultInstance();
        }

        private void setGetSinkRequest(Rpc.GetSinkRequestMessage value) {
            value.getClass();
            payload_ = value;
            payloadCase_ = 1012;
        }
    }

    /**
     * Read-only accessors shared by the message and its builder. Each hasX/getX pair follows the
     * same rules as the message: getX never returns null, and at most one hasX is true at a time.
     */
    public interface KaspadRequestOrBuilder extends
            MessageLiteOrBuilder {
        KaspadRequest.PayloadCase getPayloadCase();

        long getId();

        boolean hasGetCurrentNetworkRequest();
        Rpc.GetCurrentNetworkRequestMessage getGetCurrentNetworkRequest();

        boolean hasSubmitBlockRequest();
        Rpc.SubmitBlockRequestMessage getSubmitBlockRequest();

        boolean hasGetBlockTemplateRequest();
        Rpc.GetBlockTemplateRequestMessage getGetBlockTemplateRequest();

        boolean hasNotifyBlockAddedRequest();
        Rpc.NotifyBlockAddedRequestMessage getNotifyBlockAddedRequest();

        boolean hasGetPeerAddressesRequest();
        Rpc.GetPeerAddressesRequestMessage getGetPeerAddressesRequest();

        boolean hasGetSinkRequest();
        Rpc.GetSinkRequestMessage getGetSinkRequest();

        boolean hasGetMempoolEntryRequest();
        Rpc.GetMempoolEntryRequestMessage getGetMempoolEntryRequest();

        boolean hasGetConnectedPeerInfoRequest();
        Rpc.GetConnectedPeerInfoRequestMessage getGetConnectedPeerInfoRequest();

        boolean hasAddPeerRequest();
        Rpc.AddPeerRequestMessage getAddPeerRequest();

        boolean hasSubmitTransactionRequest();
        Rpc.SubmitTransactionRequestMessage getSubmitTransactionRequest();

        boolean hasNotifyVirtualChainChangedRequest();
        Rpc.NotifyVirtualChainChangedRequestMessage getNotifyVirtualChainChangedRequest();

        boolean hasGetBlockRequest();
        Rpc.GetBlockRequestMessage getGetBlockRequest();

        boolean hasGetSubnetworkRequest();
        Rpc.GetSubnetworkRequestMessage getGetSubnetworkRequest();

        boolean hasGetVirtualChainFromBlockRequest();
        Rpc.GetVirtualChainFromBlockRequestMessage getGetVirtualChainFromBlockRequest();

        boolean hasGetVirtualChainFromBlockV2Request();
        Rpc.GetVirtualChainFromBlockV2RequestMessage getGetVirtualChainFromBlockV2Request();

        boolean hasGetBlocksRequest();
        Rpc.GetBlocksRequestMessage getGetBlocksRequest();

        boolean hasGetBlockCountRequest();
        Rpc.GetBlockCountRequestMessage getGetBlockCountRequest();

        boolean hasGetBlockDagInfoRequest();
        Rpc.GetBlockDagInfoRequestMessage getGetBlockDagInfoRequest();

        boolean hasResolveFinalityConflictRequest();
        Rpc.ResolveFinalityConflictRequestMessage getResolveFinalityConflictRequest();

        boolean hasNotifyFinalityConflictRequest();
        Rpc.NotifyFinalityConflictRequestMessage getNotifyFinalityConflictRequest();

        boolean hasGetMempoolEntriesRequest();
        Rpc.GetMempoolEntriesRequestMessage getGetMempoolEntriesRequest();

        boolean hasShutdownRequest();
        Rpc.ShutdownRequestMessage getShutdownRequest();

        boolean hasGetHeadersRequest();
        Rpc.GetHeadersRequestMessage getGetHeadersRequest();

        boolean hasNotifyUtxosChangedRequest();
        Rpc.NotifyUtxosChangedRequestMessage getNotifyUtxosChangedRequest();

        boolean hasGetUtxosByAddressesRequest();
        Rpc.GetUtxosByAddressesRequestMessage getGetUtxosByAddressesRequest();

        boolean hasGetSinkBlueScoreRequest();
        Rpc.GetSinkBlueScoreRequestMessage getGetSinkBlueScoreRequest();

        boolean hasNotifySinkBlueScoreChangedRequest();
        Rpc.NotifySinkBlueScoreChangedRequestMessage getNotifySinkBlueScoreChangedRequest();

        boolean hasBanRequest();
        Rpc.BanRequestMessage getBanRequest();

        boolean hasUnbanRequest();
        Rpc.UnbanRequestMessage getUnbanRequest();

        boolean hasGetInfoRequest();
        Rpc.GetInfoRequestMessage getGetInfoRequest();

        boolean hasStopNotifyingUtxosChangedRequest();
        Rpc.StopNotifyingUtxosChangedRequestMessage getStopNotifyingUtxosChangedRequest();

        boolean hasNotifyPruningPointUtxoSetOverrideRequest();
        Rpc.NotifyPruningPointUtxoSetOverrideRequestMessage getNotifyPruningPointUtxoSetOverrideRequest();

        boolean hasStopNotifyingPruningPointUtxoSetOverrideRequest();
        Rpc.StopNotifyingPruningPointUtxoSetOverrideRequestMessage getStopNotifyingPruningPointUtxoSetOverrideRequest();

        boolean hasEstimateNetworkHashesPerSecondRequest();
        Rpc.EstimateNetworkHashesPerSecondRequestMessage getEstimateNetworkHashesPerSecondRequest();

        boolean hasNotifyVirtualDaaScoreChangedRequest();
        Rpc.NotifyVirtualDaaScoreChangedRequestMessage getNotifyVirtualDaaScoreChangedRequest();

        boolean hasGetBalanceByAddressRequest();
        Rpc.GetBalanceByAddressRequestMessage getGetBalanceByAddressRequest();

        boolean hasGetBalancesByAddressesRequest();
        Rpc.GetBalancesByAddressesRequestMessage getGetBalancesByAddressesRequest();

        boolean hasNotifyNewBlockTemplateRequest();
        Rpc.NotifyNewBlockTemplateRequestMessage getNotifyNewBlockTemplateRequest();

        boolean hasGetMempoolEntriesByAddressesRequest();
        Rpc.GetMempoolEntriesByAddressesRequestMessage getGetMempoolEntriesByAddressesRequest();

        boolean hasGetCoinSupplyRequest();
        Rpc.GetCoinSupplyRequestMessage getGetCoinSupplyRequest();

        boolean hasPingRequest();
        Rpc.PingRequestMessage getPingRequest();

        boolean hasGetMetricsRequest();
        Rpc.GetMetricsRequestMessage getGetMetricsRequest();

        boolean hasGetServerInfoRequest();
        Rpc.GetServerInfoRequestMessage getGetServerInfoRequest();

        boolean hasGetSyncStatusRequest();
        Rpc.GetSyncStatusRequestMessage getGetSyncStatusRequest();

        boolean hasGetDaaScoreTimestampEstimateRequest();
        Rpc.GetDaaScoreTimestampEstimateRequestMessage getGetDaaScoreTimestampEstimateRequest();

        boolean hasSubmitTransactionReplacementRequest();
        Rpc.SubmitTransactionReplacementRequestMessage getSubmitTransactionReplacementRequest();

        boolean hasGetConnectionsRequest();
        Rpc.GetConnectionsRequestMessage getGetConnectionsRequest();

        boolean hasGetSystemInfoRequest();
        Rpc.GetSystemInfoRequestMessage getGetSystemInfoRequest();

        boolean hasGetFeeEstimateRequest();
        Rpc.GetFeeEstimateRequestMessage getGetFeeEstimateRequest();

        boolean hasGetFeeEstimateExperimentalRequest();
        Rpc.GetFeeEstimateExperimentalRequestMessage getGetFeeEstimateExperimentalRequest();

        boolean hasGetCurrentBlockColorRequest();
        Rpc.GetCurrentBlockColorRequestMessage getGetCurrentBlockColorRequest();

        boolean hasGetUtxoReturnAddressRequest();
        Rpc.GetUtxoReturnAddressRequestMessage getGetUtxoReturnAddressRequest();

    }

    /**
     * Response envelope, changed only through its Builder.
     */
    public static final class KaspadResponse extends
            GeneratedMessageLite<KaspadResponse, KaspadResponse.Builder> implements
            KaspadResponseOrBuilder {

        /**
         * Protobuf type {@code raldelor.KaspadResponse}
         */
        public static final class Builder extends
                GeneratedMessageLite.Builder<
                        KaspadResponse, Builder> implements
                KaspadResponseOrBuilder {

            public Builder setGetVirtualChainFromBlockV2Response(Rpc.GetVirtualChainFromBlockV2ResponseMessage.Builder builderForValue) {
                // Copies the wrapped instance before the change, so messages already built from
                // this builder keep their old contents.
                copyOnWrite();
                // Builds the sub-builder at this point. Later changes to builderForValue do not
                // reach this message.
                instance.setGetVirtualChainFromBlockV2Response(builderForValue.build());
                return this;
            }
            /**
             * Follows the same merge rules as the message: it combines fields only when this
             * member is already set, and otherwise replaces the payload.
             */
            public Builder mergeGetVirtualChainFromBlockV2Response(Rpc.GetVirtualChainFromBlockV2ResponseMessage value) {
                copyOnWrite();
                instance.mergeGetVirtualChainFromBlockV2Response(value);
                return this;
            }
            /**
             * Has no effect unless this member is the active payload.
             */
            public Builder clearGetVirtualChainFromBlockV2Response() {
                copyOnWrite();
                instance.clearGetVirtualChainFromBlockV2Response();
                return this;
            }
        }

    }
}
