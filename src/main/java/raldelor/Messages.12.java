package raldelor;
import com.google.protobuf.GeneratedMessageLite;

public final class Messages {

    /**
     * Request envelope carrying at most one payload message at a time. Setting or merging any
     * member replaces whichever member was active before. Each member below repeats the same
     * has/get/set/merge/clear pattern with its own case value.
     */
    public static final class KaspadRequest extends GeneratedMessageLite<KaspadRequest, KaspadRequest.Builder>
            implements
            KaspadRequestOrBuilder {
        /**
         * 0 means no member is set. Every other value names exactly one member, and the same
         * constant must be used by that member's has, get, set, merge and clear. If two members
         * shared a value, a getter would cast the wrong message type and throw ClassCastException.
         */
        private int payloadCase_ = 0;
        /**
         * Holds the single active member of the payload group, or null when payloadCase_ is 0. The
         * casts in the getters are valid only while this field and payloadCase_ are always written
         * together with matching types.
         */
        private Object payload_;

        @Override
        public boolean hasNotifyUtxosChangedRequest() {
            // True only while this member is the active one. It turns false as soon as any other
            // member is set or merged.
            return payloadCase_ == 1049;
        }

        @Override
        public Rpc.NotifyUtxosChangedRequestMessage getNotifyUtxosChangedRequest() {
            // The cast matches the stored type only because every write of case 1049 also stores a
            // NotifyUtxosChangedRequestMessage.
            if (payloadCase_ == 1049) {
                return (Rpc.NotifyUtxosChangedRequestMessage) payload_;
            }
            // This getter never returns null. When a different member or no member is active, it
            // returns the type's default instance. Use hasNotifyUtxosChangedRequest to tell
            // "absent" apart from "present but empty".
            return Rpc.NotifyUtxosChangedRequestMessage.getDefaultInstance();
        }

        private void setNotifyUtxosChangedRequest(Rpc.NotifyUtxosChangedRequestMessage value) {
            // getClass() throws NullPointerException on a null argument before payload_ or
            // payloadCase_ is touched. A null set or merge therefore leaves the current member
            // untouched.
            value.getClass();
            // The value is stored before the case is updated. Any earlier member of another type
            // is dropped without notice, so at most one member is ever held.
            payload_ = value;
            payloadCase_ = 1049;
        }

        private void mergeNotifyUtxosChangedRequest(Rpc.NotifyUtxosChangedRequestMessage value) {
            value.getClass();
            // Merging field by field only happens when this member is already the active case and
            // holds something other than the shared default instance. The check is by identity,
            // not equality. Otherwise the incoming value replaces payload_ outright, discarding
            // whatever other member was set.
            if (payloadCase_ == 1049
                    && payload_ != Rpc.NotifyUtxosChangedRequestMessage.getDefaultInstance()) {
                // The merged result is a new message built from a copy of the current payload.
                // Neither the stored message nor value is changed. buildPartial skips the
                // initialization check, so merging never throws for unset required fields.
                payload_ = Rpc.NotifyUtxosChangedRequestMessage.newBuilder(
                        (Rpc.NotifyUtxosChangedRequestMessage) payload_)
                        .mergeFrom(value).buildPartial();
            } else {
                // Here value is stored by reference, with no copy. When the previous member was a
                // different one, this replaces it entirely instead of combining the two.
                payload_ = value;
            }
            // The case is set after the merge or replacement so that it always matches the type
            // now stored in payload_. This also holds when the else branch switched over from
            // another member.
            payloadCase_ = 1049;
        }

        private void clearNotifyUtxosChangedRequest() {
            // Clearing acts only when this member is active. Clearing a member that is not set
            // leaves another member's payload in place. Afterwards payloadCase_ is 0 and payload_
            // is null, which restores the state of a new message.
            if (payloadCase_ == 1049) {
                payloadCase_ = 0;
                payload_ = null;
            }
        }

        /**
         * Same one-of pattern, keyed on 1052. Setting this member drops any other active member.
         */
        @Override
        public boolean hasGetUtxosByAddressesRequest() {
            return payloadCase_ == 1052;
        }

        @Override
        public Rpc.GetUtxosByAddressesRequestMessage getGetUtxosByAddressesRequest() {
            if (payloadCase_ == 1052) {
                return (Rpc.GetUtxosByAddressesRequestMessage) payload_;
            }
            return Rpc.GetUtxosByAddressesRequestMessage.getDefaultInstance();
        }

        private void setGetUtxosByAddressesRequest(Rpc.GetUtxosByAddressesRequestMessage value) {
            value.getClass();
            payload_ = value;
            payloadCase_ = 1052;
        }

        private void mergeGetUtxosByAddressesRequest(Rpc.GetUtxosByAddressesRequestMessage value) {
            value.getClass();
            // Same merge rule: merge into the existing message only when it is case 1052 and not
            // the shared default; otherwise replace.
            if (payloadCase_ == 1052
                    && payload_ != Rpc.GetUtxosByAddressesRequestMessage.getDefaultInstance()) {
                payload_ = Rpc.GetUtxosByAddressesRequestMessage.newBuilder(
                        (Rpc.GetUtxosByAddressesRequestMessage) payload_)
                        .mergeFrom(value).buildPartial();
            } else {
                payload_ = value;
            }
            payloadCase_ = 1052;
        }

        private void clearGetUtxosByAddressesRequest() {
            if (payloadCase_ == 1052) {
                payloadCase_ = 0;
                payload_ = null;
            }
        }

        /**
         * Same pattern keyed on 1054. A null value throws before any state changes.
         */
        @Override
        public boolean hasGetSinkBlueScoreRequest() {
            return payloadCase_ == 1054;
        }

        @Override
        public Rpc.GetSinkBlueScoreRequestMessage getGetSinkBlueScoreRequest() {
            if (payloadCase_ == 1054) {
                return (Rpc.GetSinkBlueScoreRequestMessage) payload_;
            }
            return Rpc.GetSinkBlueScoreRequestMessage.getDefaultInstance();
        }

        private void setGetSinkBlueScoreRequest(Rpc.GetSinkBlueScoreRequestMessage value) {
            value.getClass();
            payload_ = value;
            payloadCase_ = 1054;
        }

        private void mergeGetSinkBlueScoreRequest(Rpc.GetSinkBlueScoreRequestMessage value) {
            value.getClass();
            if (payloadCase_ == 1054
                    && payload_ != Rpc.GetSinkBlueScoreRequestMessage.getDefaultInstance()) {
                payload_ = Rpc.GetSinkBlueScoreRequestMessage.newBuilder(
                        (Rpc.GetSinkBlueScoreRequestMessage) payload_)
                        .mergeFrom(value).buildPartial();
            } else {
                payload_ = value;
            }
            payloadCase_ = 1054;
        }

        private void clearGetSinkBlueScoreRequest() {
            if (payloadCase_ == 1054) {
                payloadCase_ = 0;
                payload_ = null;
            }
        }

        @Override
        public boolean hasNotifySinkBlueScoreChangedRequest() {
            return payloadCase_ == 1056;
        }

        @Override
        public Rpc.NotifySinkBlueScoreChangedRequestMessage getNotifySinkBlueScoreChangedRequest() {
            if (payloadCase_ == 1056) {
                return (Rpc.NotifySinkBlueScoreChangedRequestMessage) payload_;
            }
            return Rpc.NotifySinkBlueScoreChangedRequestMessage.getDefaultInstance();
        }

        private void setNotifySinkBlueScoreChangedRequest(Rpc.NotifySinkBlueScoreChangedRequestMessage value) {
            value.getClass();
            payload_ = value;
            payloadCase_ = 1056;
        }

        private void mergeNotifySinkBlueScoreChangedRequest(Rpc.NotifySinkBlueScoreChangedRequestMessage value) {
            value.getClass();
            if (payloadCase_ == 1056
                    && payload_ != Rpc.NotifySinkBlueScoreChangedRequestMessage.getDefaultInstance()) {
                payload_ = Rpc.NotifySinkBlueScoreChangedRequestMessage.newBuilder(
                        (Rpc.NotifySinkBlueScoreChangedRequestMessage) payload_)
                        .mergeFrom(value).buildPartial();
            } else {
                payload_ = value;
            }
            payloadCase_ = 1056;
        }

        private void clearNotifySinkBlueScoreChangedRequest() {
            if (payloadCase_ == 1056) {
                payloadCase_ = 0;
                payload_ = null;
            }
        }

        /**
         * Same pattern keyed on 1059. getBanRequest returns the default instance rather than null
         * when another member is active.
         */
        @Override
        public boolean hasBanRequest() {
            return payloadCase_ == 1059;
        }

        @Override
        public Rpc.BanRequestMessage getBanRequest() {
            if (payloadCase_ == 1059) {
                return (Rpc.BanRequestMessage) payload_;
            }
            return Rpc.BanRequestMessage.getDefaultInstance();
        }

        private void setBanRequest(Rpc.BanRequestMessage value) {
            value.getClass();
            payload_ = value;
            payloadCase_ = 1059;
        }

        /**
         * Merging into an active non-default ban request combines both messages into a new one.
         * Otherwise value replaces the current payload.
         */
        private void mergeBanRequest(Rpc.BanRequestMessage value) {
            value.getClass();
            if (payloadCase_ == 1059
                    && payload_ != Rpc.BanRequestMessage.getDefaultInstance()) {
                payload_ = Rpc.BanRequestMessage.newBuilder(
                        (Rpc.BanRequestMessage) payload_)
                        .mergeFrom(value).buildPartial();
            } else {
                payload_ = value;
            }
            payloadCase_ = 1059;
        }

        private void clearBanRequest() {
            if (payloadCase_ == 1059) {
                payloadCase_ = 0;
                payload_ = null;
            }
        }

        @Override
        public boolean hasUnbanRequest() {
            return payloadCase_ == 1061;
        }

        @Override
        public Rpc.UnbanRequestMessage getUnbanRequest() {
            if (payloadCase_ == 1061) {
                return (Rpc.UnbanRequestMessage) payload_;
            }
            return Rpc.UnbanRequestMessage.getDefaultInstance();
        }

        private void setUnbanRequest(Rpc.UnbanRequestMessage value) {
            value.getClass();
            payload_ = value;
            payloadCase_ = 1061;
        }

        private void mergeUnbanRequest(Rpc.UnbanRequestMessage value) {
            value.getClass();
            if (payloadCase_ == 1061
                    && payload_ != Rpc.UnbanRequestMessage.getDefaultInstance()) {
                payload_ = Rpc.UnbanRequestMessage.newBuilder(
                        (Rpc.UnbanRequestMessage) payload_)
                        .mergeFrom(value).buildPartial();
            } else {
                payload_ = value;
            }
            payloadCase_ = 1061;
        }

        private void clearUnbanRequest() {
            if (payloadCase_ == 1061) {
                payloadCase_ = 0;
                payload_ = null;
            }
        }

        /**
         * Same pattern keyed on 1063. The getter alone cannot tell an unset member from an empty
         * one.
         */
        @Override
        public boolean hasGetInfoRequest() {
            return payloadCase_ == 1063;
        }

        @Override
        public Rpc.GetInfoRequestMessage getGetInfoRequest() {
            if (payloadCase_ == 1063) {
                return (Rpc.GetInfoRequestMessage) payload_;
            }
            return Rpc.GetInfoRequestMessage.getDefaultInstance();
        }

        private void setGetInfoRequest(Rpc.GetInfoRequestMessage value) {
            value.getClass();
            payload_ = value;
            payloadCase_ = 1063;
        }

        private void mergeGetInfoRequest(Rpc.GetInfoRequestMessage value) {
            value.getClass();
            if (payloadCase_ == 1063
                    && payload_ != Rpc.GetInfoRequestMessage.getDefaultInstance()) {
                payload_ = Rpc.GetInfoRequestMessage.newBuilder(
                        (Rpc.GetInfoRequestMessage) payload_)
                        .mergeFrom(value).buildPartial();
            } else {
                payload_ = value;
            }
            payloadCase_ = 1063;
        }

        private void clearGetInfoRequest() {
            if (payloadCase_ == 1063) {
                payloadCase_ = 0;
                payload_ = null;
            }
        }

        @Override
        public boolean hasStopNotifyingUtxosChangedRequest() {
            return payloadCase_ == 1065;
        }

        @Override
        public Rpc.StopNotifyingUtxosChangedRequestMessage getStopNotifyingUtxosChangedRequest() {
            if (payloadCase_ == 1065) {
                return (Rpc.StopNotifyingUtxosChangedRequestMessage) payload_;
            }
            return Rpc.StopNotifyingUtxosChangedRequestMessage.getDefaultInstance();
        }

        private void setStopNotifyingUtxosChangedRequest(Rpc.StopNotifyingUtxosChangedRequestMessage value) {
            value.getClass();
            payload_ = value;
            payloadCase_ = 1065;
        }

        private void mergeStopNotifyingUtxosChangedRequest(Rpc.StopNotifyingUtxosChangedRequestMessage value) {
            value.getClass();
            if (payloadCase_ == 1065
                    && payload_ != Rpc.StopNotifyingUtxosChangedRequestMessage.getDefaultInstance()) {
                payload_ = Rpc.StopNotifyingUtxosChangedRequestMessage.newBuilder(
                        (Rpc.StopNotifyingUtxosChangedRequestMessage) payload_)
                        .mergeFrom(value).buildPartial();
            } else {
                payload_ = value;
            }
            payloadCase_ = 1065;
        }

        private void clearStopNotifyingUtxosChangedRequest() {
            if (payloadCase_ == 1065) {
                payloadCase_ = 0;
                payload_ = null;
            }
        }

        @Override
        public boolean hasNotifyPruningPointUtxoSetOverrideRequest() {
            return payloadCase_ == 1067;
        }

        @Override
        public Rpc.NotifyPruningPointUtxoSetOverrideRequestMessage getNotifyPruningPointUtxoSetOverrideRequest() {
            if (payloadCase_ == 1067) {
                return (Rpc.NotifyPruningPointUtxoSetOverrideRequestMessage) payload_;
            }
            return Rpc.NotifyPruningPointUtxoSetOverrideRequestMessage.getDefaultInstance();
        }

        private void setNotifyPruningPointUtxoSetOverrideRequest(Rpc.NotifyPruningPointUtxoSetOverrideRequestMessage value) {
            value.getClass();
            payload_ = value;
            payloadCase_ = 1067;
        }

        private void mergeNotifyPruningPointUtxoSetOverrideRequest(Rpc.NotifyPruningPointUtxoSetOverrideRequestMessage value) {
            value.getClass();
            if (payloadCase_ == 1067
                    && payload_ != Rpc.NotifyPruningPointUtxoSetOverrideRequestMessage.getDefaultInstance()) {
                payload_ = Rpc.NotifyPruningPointUtxoSetOverrideRequestMessage.newBuilder(
                        (Rpc.NotifyPruningPointUtxoSetOverrideRequestMessage) payload_)
                        .mergeFrom(value).buildPartial();
            } else {
                payload_ = value;
            }
            payloadCase_ = 1067;
        }

        private void clearNotifyPruningPointUtxoSetOverrideRequest() {
            if (payloadCase_ == 1067) {
                payloadCase_ = 0;
                payload_ = null;
            }
        }

        /**
         * Case values are not contiguous, so nothing should assume ranges or ordering between
         * members. Only exact equality is ever tested.
         */
        @Override
        public boolean hasStopNotifyingPruningPointUtxoSetOverrideRequest() {
            return payloadCase_ == 1070;
        }

        @Override
        public Rpc.StopNotifyingPruningPointUtxoSetOverrideRequestMessage getStopNotifyingPruningPointUtxoSetOverrideRequest() {
            if (payloadCase_ == 1070) {
                return (Rpc.StopNotifyingPruningPointUtxoSetOverrideRequestMessage) payload_;
            }
            return Rpc.StopNotifyingPruningPointUtxoSetOverrideRequestMessage.getDefaultInstance();
        }

        private void setStopNotifyingPruningPointUtxoSetOverrideRequest(Rpc.StopNotifyingPruningPointUtxoSetOverrideRequestMessage value) {
            value.getClass();
            payload_ = value;
            payloadCase_ = 1070;
        }

        private void mergeStopNotifyingPruningPointUtxoSetOverrideRequest(Rpc.StopNotifyingPruningPointUtxoSetOverrideRequestMessage value) {
            value.getClass();
            if (payloadCase_ == 1070
                    && payload_ != Rpc.StopNotifyingPruningPointUtxoSetOverrideRequestMessage.getDefaultInstance()) {
                payload_ = Rpc.StopNotifyingPruningPointUtxoSetOverrideRequestMessage.newBuilder(
                        (Rpc.StopNotifyingPruningPointUtxoSetOverrideRequestMessage) payload_)
                        .mergeFrom(value).buildPartial();
            } else {
                payload_ = value;
            }
            payloadCase_ = 1070;
        }

        private void clearStopNotifyingPruningPointUtxoSetOverrideRequest() {
            if (payloadCase_ == 1070) {
                payloadCase_ = 0;
                payload_ = null;
            }
        }

        /**
         * Same pattern keyed on 1072. Clearing is a no-op unless this member is active.
         */
        @Override
        public boolean hasEstimateNetworkHashesPerSecondRequest() {
            return payloadCase_ == 1072;
        }

        @Override
        public Rpc.EstimateNetworkHashesPerSecondRequestMessage getEstimateNetworkHashesPerSecondRequest() {
            if (payloadCase_ == 1072) {
                return (Rpc.EstimateNetworkHashesPerSecondRequestMessage) payload_;
            }
            return Rpc.EstimateNetworkHashesPerSecondRequestMessage.getDefaultInstance();
        }

        private void setEstimateNetworkHashesPerSecondRequest(Rpc.EstimateNetworkHashesPerSecondRequestMessage value) {
            value.getClass();
            payload_ = value;
            payloadCase_ = 1072;
        }

        private void mergeEstimateNetworkHashesPerSecondRequest(Rpc.EstimateNetworkHashesPerSecondRequestMessage value) {
            value.getClass();
            if (payloadCase_ == 1072
                    && payload_ != Rpc.EstimateNetworkHashesPerSecondRequestMessage.getDefaultInstance()) {
                payload_ = Rpc.EstimateNetworkHashesPerSecondRequestMessage.newBuilder(
                        (Rpc.EstimateNetworkHashesPerSecondRequestMessage) payload_)
                        .mergeFrom(value).buildPartial();
            } else {
                payload_ = value;
            }
            payloadCase_ = 1072;
        }

        private void clearEstimateNetworkHashesPerSecondRequest() {
            if (payloadCase_ == 1072) {
                payloadCase_ = 0;
                payload_ = null;
            }
        }

        @Override
        public boolean hasNotifyVirtualDaaScoreChangedRequest() {
            return payloadCase_ == 1074;
        }

        @Override
        public Rpc.NotifyVirtualDaaScoreChangedRequestMessage getNotifyVirtualDaaScoreChangedRequest() {
            if (payloadCase_ == 1074) {
                return (Rpc.NotifyVirtualDaaScoreChangedRequestMessage) payload_;
            }
            return Rpc.NotifyVirtualDaaScoreChangedRequestMessage.getDefaultInstance();
        }

        private void setNotifyVirtualDaaScoreChangedRequest(Rpc.NotifyVirtualDaaScoreChangedRequestMessage value) {
            value.getClass();
            payload_ = value;
            payloadCase_ = 1074;
        }

        private void mergeNotifyVirtualDaaScoreChangedRequest(Rpc.NotifyVirtualDaaScoreChangedRequestMessage value) {
            value.getClass();
            if (payloadCase_ == 1074
                    && payload_ != Rpc.NotifyVirtualDaaScoreChangedRequestMessage.getDefaultInstance()) {
                payload_ = Rpc.NotifyVirtualDaaScoreChangedRequestMessage.newBuilder(
                        (Rpc.NotifyVirtualDaaScoreChangedRequestMessage) payload_)
                        .mergeFrom(value).buildPartial();
            } else {
                payload_ = value;
            }
            payloadCase_ = 1074;
        }

        private void clearNotifyVirtualDaaScoreChangedRequest() {
            if (payloadCase_ == 1074) {
                payloadCase_ = 0;
                payload_ = null;
            }
        }

        /**
         * Same pattern keyed on 1077. The case constant must match the one used by every other
         * accessor of this member.
         */
        @Override
        public boolean hasGetBalanceByAddressRequest() {
            return payloadCase_ == 1077;
        }

        @Override
        public Rpc.GetBalanceByAddressRequestMessage getGetBalanceByAddressRequest() {
            if (payloadCase_ == 1077) {
                return (Rpc.GetBalanceByAddressRequestMessage) payload_;
            }
            return Rpc.GetBalanceByAddressRequestMessage.getDefaultInstance();
        }

        private void setGetBalanceByAddressRequest(Rpc.GetBalanceByAddressRequestMessage value) {
            value.getClass();
            payload_ = value;
            payloadCase_ = 1077;
        }

        private void mergeGetBalanceByAddressRequest(Rpc.GetBalanceByAddressRequestMessage value) {
            value.getClass();
            if (payloadCase_ == 1077
                    && payload_ != Rpc.GetBalanceByAddressRequestMessage.getDefaultInstance()) {
                payload_ = Rpc.GetBalanceByAddressRequestMessage.newBuilder(
                        (Rpc.GetBalanceByAddressRequestMessage) payload_)
                        .mergeFrom(value).buildPartial();
            } else {
                payload_ = value;
            }
            payloadCase_ = 1077;
        }

        private void clearGetBalanceByAddressRequest() {
            if (payloadCase_ == 1077) {
                payloadCase_ = 0;
                payload_ = null;
            }
        }

        @Override
        public boolean hasGetBalancesByAddressesRequest() {
            return payloadCase_ == 1079;
        }

        @Override
        public Rpc.GetBalancesByAddressesRequestMessage getGetBalancesByAddressesRequest() {
            if (payloadCase_ == 1079) {
                return (Rpc.GetBalancesByAddressesRequestMessage) payload_;
            }
            return Rpc.GetBalancesByAddressesRequestMessage.getDefaultInstance();
        }

        private void setGetBalancesByAddressesRequest(Rpc.GetBalancesByAddressesRequestMessage value) {
            value.getClass();
            payload_ = value;
            payloadCase_ = 1079;
        }

        private void mergeGetBalancesByAddressesRequest(Rpc.GetBalancesByAddressesRequestMessage value) {
            value.getClass();
            if (payloadCase_ == 1079
                    && payload_ != Rpc.GetBalancesByAddressesRequestMessage.getDefaultInstance()) {
                payload_ = Rpc.GetBalancesByAddressesRequestMessage.newBuilder(
                        (Rpc.GetBalancesByAddressesRequestMessage) payload_)
                        .mergeFrom(value).buildPartial();
            } else {
                payload_ = value;
            }
            payloadCase_ = 1079;
        }

        private void clearGetBalancesByAddressesRequest() {
            if (payloadCase_ == 1079) {
                payloadCase_ = 0;
                payload_ = null;
            }
        }

        @Override
        public boolean hasNotifyNewBlockTemplateRequest() {
            return payloadCase_ == 1081;
        }

        @Override
        public Rpc.NotifyNewBlockTemplateRequestMessage getNotifyNewBlockTemplateRequest() {
            if (payloadCase_ == 1081) {
                return (Rpc.NotifyNewBlockTemplateRequestMessage) payload_;
            }
            return Rpc.NotifyNewBlockTemplateRequestMessage.getDefaultInstance();
        }

        private void setNotifyNewBlockTemplateRequest(Rpc.NotifyNewBlockTemplateRequestMessage value) {
            value.getClass();
            payload_ = value;
            payloadCase_ = 1081;
        }

        private void mergeNotifyNewBlockTemplateRequest(Rpc.NotifyNewBlockTemplateRequestMessage value) {
            value.getClass();
            if (payloadCase_ == 1081
                    && payload_ != Rpc.NotifyNewBlockTemplateRequestMessage.getDefaultInstance()) {
                payload_ = Rpc.NotifyNewBlockTemplateRequestMessage.newBuilder(
                        (Rpc.NotifyNewBlockTemplateRequestMessage) payload_)
                        .mergeFrom(value).buildPartial();
            } else {
                payload_ = value;
            }
            payloadCase_ = 1081;
        }

        private void clearNotifyNewBlockTemplateRequest() {
            if (payloadCase_ == 1081) {
                payloadCase_ = 0;
                payload_ = null;
            }
        }

        /**
         * Only the presence check for case 1084 appears here. Like the others, it reports true
         * solely while this member is the active one.
         */
        @Override
        public boolean hasGetMempoolEntriesByAddressesRequest() {
            return payloadCase_ == 1084;
        }

    }

}
