package raldelor;
import com.google.protobuf.GeneratedMessageLite;

public final class Messages {

    /**
     * Response envelope whose payload is a oneof: at most one of the typed payloads below is
     * present at a time, selected by payloadCase_. Setting or merging any payload replaces
     * whichever other payload was held before.
     */
    public static final class KaspadResponse
            extends GeneratedMessageLite<KaspadResponse, KaspadResponse.Builder>
            implements KaspadResponseOrBuilder {

        /**
         * Holds the single active payload message, or null when payloadCase_ is 0. Its runtime
         * type is fixed by payloadCase_, which is what makes the unchecked casts in the getters
         * hold.
         */
        private Object payload_;
        /**
         * Field number of the active payload, or 0 for none. Each case value equals that payload's
         * field number, so 1069 must stay paired with the override notification type. Every writer
         * sets payload_ and payloadCase_ together so the two never disagree.
         */
        private int payloadCase_ = 0;

        @Override
        public boolean hasPruningPointUtxoSetOverrideNotification() {
            return payloadCase_ == 1069;
        }

        @Override
        public Rpc.PruningPointUtxoSetOverrideNotificationMessage getPruningPointUtxoSetOverrideNotification() {
            // The cast is valid only because every writer of payloadCase_ == 1069 also stores a
            // message of this exact type in payload_.
            if (payloadCase_ == 1069) {
                return (Rpc.PruningPointUtxoSetOverrideNotificationMessage) payload_;
            }
            // Never returns null. When another payload or none is set, callers get the shared
            // empty instance, so hasPruningPointUtxoSetOverrideNotification() is the only way to
            // tell an absent payload from an empty one.
            return Rpc.PruningPointUtxoSetOverrideNotificationMessage.getDefaultInstance();
        }

        private void setPruningPointUtxoSetOverrideNotification(Rpc.PruningPointUtxoSetOverrideNotificationMessage value) {
            // Throws NullPointerException for a null value before either field is written, so a
            // failed call leaves the previous payload and case intact.
            value.getClass();
            payload_ = value;
            payloadCase_ = 1069;
        }

        private void mergePruningPointUtxoSetOverrideNotification(Rpc.PruningPointUtxoSetOverrideNotificationMessage value) {
            value.getClass();
            // The comparison with the default instance is by identity, not equality. Only a
            // payload that is really the shared default singleton takes the replace path. A
            // distinct but empty message of the same type still goes through the field-by-field
            // merge.
            if (payloadCase_ == 1069 && payload_ != Rpc.PruningPointUtxoSetOverrideNotificationMessage.getDefaultInstance()) {
                // Copies the current payload into a builder and merges the new value over it.
                // Scalar fields set in value win, repeated fields are appended, and nested
                // messages are merged recursively. buildPartial skips the required-field check, so
                // an incomplete result is stored rather than rejected.
                payload_ = Rpc.PruningPointUtxoSetOverrideNotificationMessage.newBuilder((Rpc.PruningPointUtxoSetOverrideNotificationMessage) payload_)
                        .mergeFrom(value).buildPartial();
            } else {
                // Reached when another case is active, when nothing is set, or when the stored
                // payload is the default instance. In every one of those cases value is stored as
                // is and is not merged, and any payload from a different case is dropped.
                payload_ = value;
            }
            payloadCase_ = 1069;
        }

        private void clearPruningPointUtxoSetOverrideNotification() {
            // Clears only when this payload is the active one. Calling it while a different
            // payload is set leaves that payload untouched, so it is not a general reset of the
            // oneof.
            if (payloadCase_ == 1069) {
                payloadCase_ = 0;
                // Drops the reference so the message is not kept alive after clearing, and keeps
                // the rule that case 0 means payload_ is null.
                payload_ = null;
            }
        }

        @Override
        public boolean hasStopNotifyingPruningPointUtxoSetOverrideResponse() {
            // Same oneof rules as the 1069 accessors above: case value equals field number, getter
            // falls back to the default instance, set replaces any other payload, merge combines
            // only with an existing non-default payload of this case, clear acts only when this
            // case is active.
            return payloadCase_ == 1071;
        }

        @Override
        public Rpc.StopNotifyingPruningPointUtxoSetOverrideResponseMessage getStopNotifyingPruningPointUtxoSetOverrideResponse() {
            if (payloadCase_ == 1071) {
                return (Rpc.StopNotifyingPruningPointUtxoSetOverrideResponseMessage) payload_;
            }
            return Rpc.StopNotifyingPruningPointUtxoSetOverrideResponseMessage.getDefaultInstance();
        }

        private void setStopNotifyingPruningPointUtxoSetOverrideResponse(Rpc.StopNotifyingPruningPointUtxoSetOverrideResponseMessage value) {
            value.getClass();
            payload_ = value;
            payloadCase_ = 1071;
        }

        private void mergeStopNotifyingPruningPointUtxoSetOverrideResponse(Rpc.StopNotifyingPruningPointUtxoSetOverrideResponseMessage value) {
            value.getClass();
            if (payloadCase_ == 1071 && payload_ != Rpc.StopNotifyingPruningPointUtxoSetOverrideResponseMessage.getDefaultInstance()) {
                payload_ = Rpc.StopNotifyingPruningPointUtxoSetOverrideResponseMessage.newBuilder((Rpc.StopNotifyingPruningPointUtxoSetOverrideResponseMessage) payload_)
                        .mergeFrom(value).buildPartial();
            } else {
                payload_ = value;
            }
            payloadCase_ = 1071;
        }

        private void clearStopNotifyingPruningPointUtxoSetOverrideResponse() {
            if (payloadCase_ == 1071) {
                payloadCase_ = 0;
                payload_ = null;
            }
        }

        @Override
        public boolean hasEstimateNetworkHashesPerSecondResponse() {
            // 1073 follows the same oneof pattern. The case numbers are not contiguous, so values
            // between two shown cases may belong to payloads of other types and must not be reused
            // here.
            return payloadCase_ == 1073;
        }

        @Override
        public Rpc.EstimateNetworkHashesPerSecondResponseMessage getEstimateNetworkHashesPerSecondResponse() {
            if (payloadCase_ == 1073) {
                return (Rpc.EstimateNetworkHashesPerSecondResponseMessage) payload_;
            }
            return Rpc.EstimateNetworkHashesPerSecondResponseMessage.getDefaultInstance();
        }

        private void setEstimateNetworkHashesPerSecondResponse(Rpc.EstimateNetworkHashesPerSecondResponseMessage value) {
            value.getClass();
            payload_ = value;
            payloadCase_ = 1073;
        }

        private void mergeEstimateNetworkHashesPerSecondResponse(Rpc.EstimateNetworkHashesPerSecondResponseMessage value) {
            value.getClass();
            // The identity check against the default instance and the matching case must both hold
            // before merging. Merging into a payload of a different type would make the cast below
            // fail, which is why the case is checked first.
            if (payloadCase_ == 1073 && payload_ != Rpc.EstimateNetworkHashesPerSecondResponseMessage.getDefaultInstance()) {
                payload_ = Rpc.EstimateNetworkHashesPerSecondResponseMessage.newBuilder((Rpc.EstimateNetworkHashesPerSecondResponseMessage) payload_)
                        .mergeFrom(value).buildPartial();
            } else {
                payload_ = value;
            }
            payloadCase_ = 1073;
        }

        private void clearEstimateNetworkHashesPerSecondResponse() {
            if (payloadCase_ == 1073) {
                payloadCase_ = 0;
                payload_ = null;
            }
        }

        @Override
        public boolean hasNotifyVirtualDaaScoreChangedResponse() {
            // 1075 uses the same pattern. Note that 1075 and 1076 are adjacent, so the response
            // and notification payloads here are distinct cases and setting one clears the other.
            return payloadCase_ == 1075;
        }

        @Override
        public Rpc.NotifyVirtualDaaScoreChangedResponseMessage getNotifyVirtualDaaScoreChangedResponse() {
            if (payloadCase_ == 1075) {
                return (Rpc.NotifyVirtualDaaScoreChangedResponseMessage) payload_;
            }
            return Rpc.NotifyVirtualDaaScoreChangedResponseMessage.getDefaultInstance();
        }

        private void setNotifyVirtualDaaScoreChangedResponse(Rpc.NotifyVirtualDaaScoreChangedResponseMessage value) {
            value.getClass();
            payload_ = value;
            payloadCase_ = 1075;
        }

        private void mergeNotifyVirtualDaaScoreChangedResponse(Rpc.NotifyVirtualDaaScoreChangedResponseMessage value) {
            value.getClass();
            if (payloadCase_ == 1075 && payload_ != Rpc.NotifyVirtualDaaScoreChangedResponseMessage.getDefaultInstance()) {
                payload_ = Rpc.NotifyVirtualDaaScoreChangedResponseMessage.newBuilder((Rpc.NotifyVirtualDaaScoreChangedResponseMessage) payload_)
                        .mergeFrom(value).buildPartial();
            } else {
                payload_ = value;
            }
            payloadCase_ = 1075;
        }

        private void clearNotifyVirtualDaaScoreChangedResponse() {
            if (payloadCase_ == 1075) {
                payloadCase_ = 0;
                payload_ = null;
            }
        }

        @Override
        public boolean hasVirtualDaaScoreChangedNotification() {
            // Notification payload at 1076. Like every case, setting it discards a pending 1075
            // response held in the same message.
            return payloadCase_ == 1076;
        }

        @Override
        public Rpc.VirtualDaaScoreChangedNotificationMessage getVirtualDaaScoreChangedNotification() {
            if (payloadCase_ == 1076) {
                return (Rpc.VirtualDaaScoreChangedNotificationMessage) payload_;
            }
            return Rpc.VirtualDaaScoreChangedNotificationMessage.getDefaultInstance();
        }

        private void setVirtualDaaScoreChangedNotification(Rpc.VirtualDaaScoreChangedNotificationMessage value) {
            value.getClass();
            payload_ = value;
            payloadCase_ = 1076;
        }

        private void mergeVirtualDaaScoreChangedNotification(Rpc.VirtualDaaScoreChangedNotificationMessage value) {
            value.getClass();
            if (payloadCase_ == 1076 && payload_ != Rpc.VirtualDaaScoreChangedNotificationMessage.getDefaultInstance()) {
                payload_ = Rpc.VirtualDaaScoreChangedNotificationMessage.newBuilder((Rpc.VirtualDaaScoreChangedNotificationMessage) payload_)
                        .mergeFrom(value).buildPartial();
            } else {
                payload_ = value;
            }
            payloadCase_ = 1076;
        }

        private void clearVirtualDaaScoreChangedNotification() {
            if (payloadCase_ == 1076) {
                payloadCase_ = 0;
                payload_ = null;
            }
        }

        @Override
        public boolean hasGetBalanceByAddressResponse() {
            // 1078 uses the same pattern. The getter name repeats "Get" because the payload type
            // itself starts with Get.
            return payloadCase_ == 1078;
        }

        @Override
        public Rpc.GetBalanceByAddressResponseMessage getGetBalanceByAddressResponse() {
            if (payloadCase_ == 1078) {
                return (Rpc.GetBalanceByAddressResponseMessage) payload_;
            }
            return Rpc.GetBalanceByAddressResponseMessage.getDefaultInstance();
        }

        private void setGetBalanceByAddressResponse(Rpc.GetBalanceByAddressResponseMessage value) {
            value.getClass();
            payload_ = value;
            payloadCase_ = 1078;
        }

        private void mergeGetBalanceByAddressResponse(Rpc.GetBalanceByAddressResponseMessage value) {
            value.getClass();
            if (payloadCase_ == 1078 && payload_ != Rpc.GetBalanceByAddressResponseMessage.getDefaultInstance()) {
                payload_ = Rpc.GetBalanceByAddressResponseMessage.newBuilder((Rpc.GetBalanceByAddressResponseMessage) payload_)
                        .mergeFrom(value).buildPartial();
            } else {
                payload_ = value;
            }
            payloadCase_ = 1078;
        }

        private void clearGetBalanceByAddressResponse() {
            if (payloadCase_ == 1078) {
                payloadCase_ = 0;
                payload_ = null;
            }
        }

        @Override
        public boolean hasGetBalancesByAddressesResponse() {
            // Same oneof behaviour for 1080; only payloadCase_ decides presence, never whether
            // payload_ happens to be non-null.
            return payloadCase_ == 1080;
        }

        @Override
        public Rpc.GetBalancesByAddressesResponseMessage getGetBalancesByAddressesResponse() {
            if (payloadCase_ == 1080) {
                return (Rpc.GetBalancesByAddressesResponseMessage) payload_;
            }
            return Rpc.GetBalancesByAddressesResponseMessage.getDefaultInstance();
        }

        private void setGetBalancesByAddressesResponse(Rpc.GetBalancesByAddressesResponseMessage value) {
            value.getClass();
            payload_ = value;
            payloadCase_ = 1080;
        }

        private void mergeGetBalancesByAddressesResponse(Rpc.GetBalancesByAddressesResponseMessage value) {
            value.getClass();
            if (payloadCase_ == 1080 && payload_ != Rpc.GetBalancesByAddressesResponseMessage.getDefaultInstance()) {
                payload_ = Rpc.GetBalancesByAddressesResponseMessage.newBuilder((Rpc.GetBalancesByAddressesResponseMessage) payload_)
                        .mergeFrom(value).buildPartial();
            } else {
                payload_ = value;
            }
            payloadCase_ = 1080;
        }

        private void clearGetBalancesByAddressesResponse() {
            if (payloadCase_ == 1080) {
                payloadCase_ = 0;
                payload_ = null;
            }
        }

        @Override
        public boolean hasNotifyNewBlockTemplateResponse() {
            // Response at 1082 and notification at 1083 are adjacent cases. They share one
            // payload_ slot, so at most one is present in a single message.
            return payloadCase_ == 1082;
        }

        @Override
        public Rpc.NotifyNewBlockTemplateResponseMessage getNotifyNewBlockTemplateResponse() {
            if (payloadCase_ == 1082) {
                return (Rpc.NotifyNewBlockTemplateResponseMessage) payload_;
            }
            return Rpc.NotifyNewBlockTemplateResponseMessage.getDefaultInstance();
        }

        private void setNotifyNewBlockTemplateResponse(Rpc.NotifyNewBlockTemplateResponseMessage value) {
            value.getClass();
            payload_ = value;
            payloadCase_ = 1082;
        }

        private void mergeNotifyNewBlockTemplateResponse(Rpc.NotifyNewBlockTemplateResponseMessage value) {
            value.getClass();
            if (payloadCase_ == 1082 && payload_ != Rpc.NotifyNewBlockTemplateResponseMessage.getDefaultInstance()) {
                payload_ = Rpc.NotifyNewBlockTemplateResponseMessage.newBuilder((Rpc.NotifyNewBlockTemplateResponseMessage) payload_)
                        .mergeFrom(value).buildPartial();
            } else {
                payload_ = value;
            }
            payloadCase_ = 1082;
        }

        private void clearNotifyNewBlockTemplateResponse() {
            if (payloadCase_ == 1082) {
                payloadCase_ = 0;
                payload_ = null;
            }
        }

        @Override
        public boolean hasNewBlockTemplateNotification() {
            return payloadCase_ == 1083;
        }

        @Override
        public Rpc.NewBlockTemplateNotificationMessage getNewBlockTemplateNotification() {
            if (payloadCase_ == 1083) {
                return (Rpc.NewBlockTemplateNotificationMessage) payload_;
            }
            return Rpc.NewBlockTemplateNotificationMessage.getDefaultInstance();
        }

        private void setNewBlockTemplateNotification(Rpc.NewBlockTemplateNotificationMessage value) {
            value.getClass();
            payload_ = value;
            payloadCase_ = 1083;
        }

        private void mergeNewBlockTemplateNotification(Rpc.NewBlockTemplateNotificationMessage value) {
            value.getClass();
            if (payloadCase_ == 1083 && payload_ != Rpc.NewBlockTemplateNotificationMessage.getDefaultInstance()) {
                payload_ = Rpc.NewBlockTemplateNotificationMessage.newBuilder((Rpc.NewBlockTemplateNotificationMessage) payload_)
                        .mergeFrom(value).buildPartial();
            } else {
                payload_ = value;
            }
            payloadCase_ = 1083;
        }

        private void clearNewBlockTemplateNotification() {
            if (payloadCase_ == 1083) {
                payloadCase_ = 0;
                payload_ = null;
            }
        }

        @Override
        public boolean hasGetMempoolEntriesByAddressesResponse() {
            // Same pattern for 1085; the double "Get" in the accessor names comes from the payload
            // type name.
            return payloadCase_ == 1085;
        }

        @Override
        public Rpc.GetMempoolEntriesByAddressesResponseMessage getGetMempoolEntriesByAddressesResponse() {
            if (payloadCase_ == 1085) {
                return (Rpc.GetMempoolEntriesByAddressesResponseMessage) payload_;
            }
            return Rpc.GetMempoolEntriesByAddressesResponseMessage.getDefaultInstance();
        }

        private void setGetMempoolEntriesByAddressesResponse(Rpc.GetMempoolEntriesByAddressesResponseMessage value) {
            value.getClass();
            payload_ = value;
            payloadCase_ = 1085;
        }

        private void mergeGetMempoolEntriesByAddressesResponse(Rpc.GetMempoolEntriesByAddressesResponseMessage value) {
            value.getClass();
            if (payloadCase_ == 1085 && payload_ != Rpc.GetMempoolEntriesByAddressesResponseMessage.getDefaultInstance()) {
                payload_ = Rpc.GetMempoolEntriesByAddressesResponseMessage.newBuilder((Rpc.GetMempoolEntriesByAddressesResponseMessage) payload_)
                        .mergeFrom(value).buildPartial();
            } else {
                payload_ = value;
            }
            payloadCase_ = 1085;
        }

        private void clearGetMempoolEntriesByAddressesResponse() {
            if (payloadCase_ == 1085) {
                payloadCase_ = 0;
                payload_ = null;
            }
        }

        @Override
        public boolean hasGetCoinSupplyResponse() {
            return payloadCase_ == 1087;
        }

        @Override
        public Rpc.GetCoinSupplyResponseMessage getGetCoinSupplyResponse() {
            if (payloadCase_ == 1087) {
                return (Rpc.GetCoinSupplyResponseMessage) payload_;
            }
            return Rpc.GetCoinSupplyResponseMessage.getDefaultInstance();
        }

        private void setGetCoinSupplyResponse(Rpc.GetCoinSupplyResponseMessage value) {
            value.getClass();
            payload_ = value;
            payloadCase_ = 1087;
        }

        private void mergeGetCoinSupplyResponse(Rpc.GetCoinSupplyResponseMessage value) {
            value.getClass();
            if (payloadCase_ == 1087 && payload_ != Rpc.GetCoinSupplyResponseMessage.getDefaultInstance()) {
                payload_ = Rpc.GetCoinSupplyResponseMessage.newBuilder((Rpc.GetCoinSupplyResponseMessage) payload_)
                        .mergeFrom(value).buildPartial();
            } else {
                payload_ = value;
            }
            payloadCase_ = 1087;
        }

        private void clearGetCoinSupplyResponse() {
            if (payloadCase_ == 1087) {
                payloadCase_ = 0;
                payload_ = null;
            }
        }

        @Override
        public boolean hasPingResponse() {
            // Same pattern for 1089. A ping response with no fields set still reports present here
            // once set, since presence depends on the case and not on the payload's content.
            return payloadCase_ == 1089;
        }

        @Override
        public Rpc.PingResponseMessage getPingResponse() {
            if (payloadCase_ == 1089) {
                return (Rpc.PingResponseMessage) payload_;
            }
            return Rpc.PingResponseMessage.getDefaultInstance();
        }

        private void setPingResponse(Rpc.PingResponseMessage value) {
            value.getClass();
            payload_ = value;
            payloadCase_ = 1089;
        }

        private void mergePingResponse(Rpc.PingResponseMessage value) {
            value.getClass();
            // Even for a message type with few fields, the merge path builds a new instance rather
            // than mutating the stored one. Any reference previously returned by getPingResponse()
            // therefore keeps its old contents.
            if (payloadCase_ == 1089 && payload_ != Rpc.PingResponseMessage.getDefaultInstance()) {
                payload_ = Rpc.PingResponseMessage.newBuilder((Rpc.PingResponseMessage) payload_)
                        .mergeFrom(value).buildPartial();
            } else {
                payload_ = value;
            }
            payloadCase_ = 1089;
        }

        private void clearPingResponse() {
            if (payloadCase_ == 1089) {
                payloadCase_ = 0;
                payload_ = null;
            }
        }

        @Override
        public boolean hasGetMetricsResponse() {
            return payloadCase_ == 1091;
        }

        @Override
        public Rpc.GetMetricsResponseMessage getGetMetricsResponse() {
            if (payloadCase_ == 1091) {
                return (Rpc.GetMetricsResponseMessage) payload_;
            }
            return Rpc.GetMetricsResponseMessage.getDefaultInstance();
        }

        private void setGetMetricsResponse(Rpc.GetMetricsResponseMessage value) {
            value.getClass();
            payload_ = value;
            payloadCase_ = 1091;
        }

        private void mergeGetMetricsResponse(Rpc.GetMetricsResponseMessage value) {
            value.getClass();
            if (payloadCase_ == 1091 && payload_ != Rpc.GetMetricsResponseMessage.getDefaultInstance()) {
                payload_ = Rpc.GetMetricsResponseMessage.newBuilder((Rpc.GetMetricsResponseMessage) payload_)
                        .mergeFrom(value).buildPartial();
            } else {
                payload_ = value;
            }
            payloadCase_ = 1091;
        }

        private void clearGetMetricsResponse() {
            if (payloadCase_ == 1091) {
                payloadCase_ = 0;
                payload_ = null;
            }
        }

        @Override
        public boolean hasGetServerInfoResponse() {
            return payloadCase_ == 1093;
        }

        @Override
        public Rpc.GetServerInfoResponseMessage getGetServerInfoResponse() {
            if (payloadCase_ == 1093) {
                return (Rpc.GetServerInfoResponseMessage) payload_;
            }
            return Rpc.GetServerInfoResponseMessage.getDefaultInstance();
        }

        private void setGetServerInfoResponse(Rpc.GetServerInfoResponseMessage value) {
            value.getClass();
            payload_ = value;
            payloadCase_ = 1093;
        }

        private void mergeGetServerInfoResponse(Rpc.GetServerInfoResponseMessage value) {
            value.getClass();
            if (payloadCase_ == 1093 && payload_ != Rpc.GetServerInfoResponseMessage.getDefaultInstance()) {
                payload_ = Rpc.GetServerInfoResponseMessage.newBuilder((Rpc.GetServerInfoResponseMessage) payload_)
                        .mergeFrom(value).buildPartial();
            } else {
                payload_ = value;
            }
            payloadCase_ = 1093;
        }

        private void clearGetServerInfoResponse() {
            if (payloadCase_ == 1093) {
                payloadCase_ = 0;
                payload_ = null;
            }
        }

        @Override
        public boolean hasGetSyncStatusResponse() {
            return payloadCase_ == 1095;
        }

        @Override
        public Rpc.GetSyncStatusResponseMessage getGetSyncStatusResponse() {
            if (payloadCase_ == 1095) {
                return (Rpc.GetSyncStatusResponseMessage) payload_;
            }
            return Rpc.GetSyncStatusResponseMessage.getDefaultInstance();
        }

        private void setGetSyncStatusResponse(Rpc.GetSyncStatusResponseMessage value) {
            value.getClass();
            payload_ = value;
            payloadCase_ = 1095;
        }

        private void mergeGetSyncStatusResponse(Rpc.GetSyncStatusResponseMessage value) {
            value.getClass();
            if (payloadCase_ == 1095 && payload_ != Rpc.GetSyncStatusResponseMessage.getDefaultInstance()) {
                payload_ = Rpc.GetSyncStatusResponseMessage.newBuilder((Rpc.GetSyncStatusResponseMessage) payload_)
                        .mergeFrom(value).buildPartial();
            } else {
                payload_ = value;
            }
            payloadCase_ = 1095;
        }

        private void clearGetSyncStatusResponse() {
            if (payloadCase_ == 1095) {
                payloadCase_ = 0;
                payload_ = null;
            }
        }

        @Override
        public boolean hasGetDaaScoreTimestampEstimateResponse() {
            // Same rule for 1097: the getter returns the default instance whenever payloadCase_
            // holds any other value, including 0.
            return payloadCase_ == 1097;
        }

        @Override
        public Rpc.GetDaaScoreTimestampEstimateResponseMessage getGetDaaScoreTimestampEstimateResponse() {
            if (payloadCase_ == 1097) {
                return (Rpc.GetDaaScoreTimestampEstimateResponseMessage) payload_;
            }
            return Rpc.GetDaaScoreTimestampEstimateResponseMessage.getDefaultInstance();
        }
    }
}
