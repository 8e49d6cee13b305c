package protowire;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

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
            // @@protoc_insertion_point(message_implements:protowire.KaspadResponse)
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

    /**
     * Merges value into the payload. If this field is already the active case, the two messages
     * are combined; otherwise value replaces whatever field was set before.
     */
    private void mergeBlockAddedNotification(Rpc.BlockAddedNotificationMessage value) {
      // This is a null check. It throws NullPointerException before either field is touched, so a
      // null argument leaves the previous payload intact.
      value.getClass();
    // The case test comes first. That guarantees the cast below only runs when payload_ really
    // holds this message type. The default-instance test is by reference, so an equal but
    // separately built empty message still takes the merge path.
    if (payloadCase_ == 1009
        && payload_ != Rpc.BlockAddedNotificationMessage.getDefaultInstance()) {
      // Standard protobuf merge: scalar fields set in value overwrite, repeated fields are
      // appended, and sub-messages merge recursively. buildPartial skips the required-field check,
      // so a partially filled result is kept rather than rejected.
      payload_ = Rpc.BlockAddedNotificationMessage.newBuilder((Rpc.BlockAddedNotificationMessage) payload_)
          .mergeFrom(value).buildPartial();
    } else {
      // Covers three cases: no case set, a different field active, or the shared default instance
      // held. value is stored as is, and any previously active field is dropped.
      payload_ = value;
    }
    // Set only after payload_ is in place. Any exception from the merge leaves the old case and
    // payload unchanged.
    payloadCase_ = 1009;
  }
    /**
     * Clears only when this field is the active one. Calling it while another field is set is a
     * no-op, so it never discards a different payload.
     */
    private void clearBlockAddedNotification() {
      if (payloadCase_ == 1009) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    /**
     * True only while this field is the active case. A field that was set and then displaced by
     * another field's setter reports false.
     */
    @Override
    public boolean hasGetPeerAddressesResponse() {
      return payloadCase_ == 1011;
    }
    /**
     * Never returns null. When another field, or none, is active, the shared default instance
     * comes back, so callers must use the has-method to tell "absent" from "empty".
     */
    @Override
    public Rpc.GetPeerAddressesResponseMessage getGetPeerAddressesResponse() {
      if (payloadCase_ == 1011) {
        return (Rpc.GetPeerAddressesResponseMessage) payload_;
      }
      // The caller receives a shared immutable instance, not a fresh message.
      return Rpc.GetPeerAddressesResponseMessage.getDefaultInstance();
    }
    /**
     * Replaces any active field, not only this one. For example, if 1009 was active, afterwards
     * only 1011 is readable and the 1009 message is gone.
     */
    private void setGetPeerAddressesResponse(Rpc.GetPeerAddressesResponseMessage value) {
      // A null value throws here, before payload_ changes.
      value.getClass();
      payload_ = value;
      payloadCase_ = 1011;
    }
    /**
     * Same merge rule as the 1009 field: combine when 1011 is already active and holds more than
     * the default instance, otherwise replace.
     */
    private void mergeGetPeerAddressesResponse(Rpc.GetPeerAddressesResponseMessage value) {
      value.getClass();
      if (payloadCase_ == 1011
          && payload_ != Rpc.GetPeerAddressesResponseMessage.getDefaultInstance()) {
        payload_ = Rpc.GetPeerAddressesResponseMessage.newBuilder((Rpc.GetPeerAddressesResponseMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1011;
    }
    /**
     * No-op unless 1011 is the active case.
     */
    private void clearGetPeerAddressesResponse() {
      if (payloadCase_ == 1011) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    @Override
    public boolean hasGetSinkResponse() {
      return payloadCase_ == 1013;
    }
    /**
     * Returns the default instance, never null, unless 1013 is active.
     */
    @Override
    public Rpc.GetSinkResponseMessage getGetSinkResponse() {
      if (payloadCase_ == 1013) {
        return (Rpc.GetSinkResponseMessage) payload_;
      }
      return Rpc.GetSinkResponseMessage.getDefaultInstance();
    }
    /**
     * Overwrites whichever field was active.
     */
    private void setGetSinkResponse(Rpc.GetSinkResponseMessage value) {
      value.getClass();
      payload_ = value;
      payloadCase_ = 1013;
    }
    /**
     * Combines only with an existing 1013 payload. Any other active field is discarded.
     */
    private void mergeGetSinkResponse(Rpc.GetSinkResponseMessage value) {
      value.getClass();
      if (payloadCase_ == 1013
          && payload_ != Rpc.GetSinkResponseMessage.getDefaultInstance()) {
        payload_ = Rpc.GetSinkResponseMessage.newBuilder((Rpc.GetSinkResponseMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1013;
    }
    private void clearGetSinkResponse() {
      if (payloadCase_ == 1013) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    @Override
    public boolean hasGetMempoolEntryResponse() {
      return payloadCase_ == 1015;
    }
    /**
     * Returns the default instance unless 1015 is active.
     */
    @Override
    public Rpc.GetMempoolEntryResponseMessage getGetMempoolEntryResponse() {
      if (payloadCase_ == 1015) {
        return (Rpc.GetMempoolEntryResponseMessage) payload_;
      }
      return Rpc.GetMempoolEntryResponseMessage.getDefaultInstance();
    }
    private void setGetMempoolEntryResponse(Rpc.GetMempoolEntryResponseMessage value) {
      value.getClass();
      payload_ = value;
      payloadCase_ = 1015;
    }
    /**
     * Combines only with an existing 1015 payload, otherwise replaces.
     */
    private void mergeGetMempoolEntryResponse(Rpc.GetMempoolEntryResponseMessage value) {
      value.getClass();
      if (payloadCase_ == 1015
          && payload_ != Rpc.GetMempoolEntryResponseMessage.getDefaultInstance()) {
        payload_ = Rpc.GetMempoolEntryResponseMessage.newBuilder((Rpc.GetMempoolEntryResponseMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1015;
    }
    private void clearGetMempoolEntryResponse() {
      if (payloadCase_ == 1015) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    @Override
    public boolean hasGetConnectedPeerInfoResponse() {
      return payloadCase_ == 1017;
    }
    /**
     * Returns the default instance unless 1017 is active.
     */
    @Override
    public Rpc.GetConnectedPeerInfoResponseMessage getGetConnectedPeerInfoResponse() {
      if (payloadCase_ == 1017) {
        return (Rpc.GetConnectedPeerInfoResponseMessage) payload_;
      }
      return Rpc.GetConnectedPeerInfoResponseMessage.getDefaultInstance();
    }
    private void setGetConnectedPeerInfoResponse(Rpc.GetConnectedPeerInfoResponseMessage value) {
      value.getClass();
      payload_ = value;
      payloadCase_ = 1017;
    }
    /**
     * Combines only with an existing 1017 payload, otherwise replaces.
     */
    private void mergeGetConnectedPeerInfoResponse(Rpc.GetConnectedPeerInfoResponseMessage value) {
      value.getClass();
      if (payloadCase_ == 1017
          && payload_ != Rpc.GetConnectedPeerInfoResponseMessage.getDefaultInstance()) {
        payload_ = Rpc.GetConnectedPeerInfoResponseMessage.newBuilder((Rpc.GetConnectedPeerInfoResponseMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1017;
    }
    private void clearGetConnectedPeerInfoResponse() {
      if (payloadCase_ == 1017) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    @Override
    public boolean hasAddPeerResponse() {
      return payloadCase_ == 1019;
    }
    /**
     * Returns the default instance unless 1019 is active.
     */
    @Override
    public Rpc.AddPeerResponseMessage getAddPeerResponse() {
      if (payloadCase_ == 1019) {
        return (Rpc.AddPeerResponseMessage) payload_;
      }
      return Rpc.AddPeerResponseMessage.getDefaultInstance();
    }
    private void setAddPeerResponse(Rpc.AddPeerResponseMessage value) {
      value.getClass();
      payload_ = value;
      payloadCase_ = 1019;
    }
    /**
     * Combines only with an existing 1019 payload, otherwise replaces.
     */
    private void mergeAddPeerResponse(Rpc.AddPeerResponseMessage value) {
      value.getClass();
      if (payloadCase_ == 1019
          && payload_ != Rpc.AddPeerResponseMessage.getDefaultInstance()) {
        payload_ = Rpc.AddPeerResponseMessage.newBuilder((Rpc.AddPeerResponseMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1019;
    }
    private void clearAddPeerResponse() {
      if (payloadCase_ == 1019) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    @Override
    public boolean hasSubmitTransactionResponse() {
      return payloadCase_ == 1021;
    }
    /**
     * Returns the default instance unless 1021 is active.
     */
    @Override
    public Rpc.SubmitTransactionResponseMessage getSubmitTransactionResponse() {
      if (payloadCase_ == 1021) {
        return (Rpc.SubmitTransactionResponseMessage) payload_;
      }
      return Rpc.SubmitTransactionResponseMessage.getDefaultInstance();
    }
    private void setSubmitTransactionResponse(Rpc.SubmitTransactionResponseMessage value) {
      value.getClass();
      payload_ = value;
      payloadCase_ = 1021;
    }
    /**
     * Combines only with an existing 1021 payload, otherwise replaces.
     */
    private void mergeSubmitTransactionResponse(Rpc.SubmitTransactionResponseMessage value) {
      value.getClass();
      if (payloadCase_ == 1021
          && payload_ != Rpc.SubmitTransactionResponseMessage.getDefaultInstance()) {
        payload_ = Rpc.SubmitTransactionResponseMessage.newBuilder((Rpc.SubmitTransactionResponseMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1021;
    }
    private void clearSubmitTransactionResponse() {
      if (payloadCase_ == 1021) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    @Override
    public boolean hasNotifyVirtualChainChangedResponse() {
      return payloadCase_ == 1023;
    }
    /**
     * Returns the default instance unless 1023 is active.
     */
    @Override
    public Rpc.NotifyVirtualChainChangedResponseMessage getNotifyVirtualChainChangedResponse() {
      if (payloadCase_ == 1023) {
        return (Rpc.NotifyVirtualChainChangedResponseMessage) payload_;
      }
      return Rpc.NotifyVirtualChainChangedResponseMessage.getDefaultInstance();
    }
    private void setNotifyVirtualChainChangedResponse(Rpc.NotifyVirtualChainChangedResponseMessage value) {
      value.getClass();
      payload_ = value;
      payloadCase_ = 1023;
    }
    /**
     * Combines only with an existing 1023 payload, otherwise replaces.
     */
    private void mergeNotifyVirtualChainChangedResponse(Rpc.NotifyVirtualChainChangedResponseMessage value) {
      value.getClass();
      if (payloadCase_ == 1023
          && payload_ != Rpc.NotifyVirtualChainChangedResponseMessage.getDefaultInstance()) {
        payload_ = Rpc.NotifyVirtualChainChangedResponseMessage.newBuilder((Rpc.NotifyVirtualChainChangedResponseMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1023;
    }
    private void clearNotifyVirtualChainChangedResponse() {
      if (payloadCase_ == 1023) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    /**
     * 1024 follows 1023 with no gap, unlike the step of two between the other cases. Each case
     * still needs its own distinct number in every check below.
     */
    @Override
    public boolean hasVirtualChainChangedNotification() {
      return payloadCase_ == 1024;
    }
    /**
     * Returns the default instance unless 1024 is active.
     */
    @Override
    public Rpc.VirtualChainChangedNotificationMessage getVirtualChainChangedNotification() {
      if (payloadCase_ == 1024) {
        return (Rpc.VirtualChainChangedNotificationMessage) payload_;
      }
      return Rpc.VirtualChainChangedNotificationMessage.getDefaultInstance();
    }
    private void setVirtualChainChangedNotification(Rpc.VirtualChainChangedNotificationMessage value) {
      value.getClass();
      payload_ = value;
      payloadCase_ = 1024;
    }
    /**
     * Combines only with an existing 1024 payload, otherwise replaces.
     */
    private void mergeVirtualChainChangedNotification(Rpc.VirtualChainChangedNotificationMessage value) {
      value.getClass();
      if (payloadCase_ == 1024
          && payload_ != Rpc.VirtualChainChangedNotificationMessage.getDefaultInstance()) {
        payload_ = Rpc.VirtualChainChangedNotificationMessage.newBuilder((Rpc.VirtualChainChangedNotificationMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1024;
    }
    private void clearVirtualChainChangedNotification() {
      if (payloadCase_ == 1024) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    @Override
    public boolean hasGetBlockResponse() {
      return payloadCase_ == 1026;
    }
    /**
     * Returns the default instance unless 1026 is active.
     */
    @Override
    public Rpc.GetBlockResponseMessage getGetBlockResponse() {
      if (payloadCase_ == 1026) {
        return (Rpc.GetBlockResponseMessage) payload_;
      }
      return Rpc.GetBlockResponseMessage.getDefaultInstance();
    }
    private void setGetBlockResponse(Rpc.GetBlockResponseMessage value) {
      value.getClass();
      payload_ = value;
      payloadCase_ = 1026;
    }
    /**
     * Combines only with an existing 1026 payload, otherwise replaces.
     */
    private void mergeGetBlockResponse(Rpc.GetBlockResponseMessage value) {
      value.getClass();
      if (payloadCase_ == 1026
          && payload_ != Rpc.GetBlockResponseMessage.getDefaultInstance()) {
        payload_ = Rpc.GetBlockResponseMessage.newBuilder((Rpc.GetBlockResponseMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1026;
    }
    private void clearGetBlockResponse() {
      if (payloadCase_ == 1026) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    @Override
    public boolean hasGetSubnetworkResponse() {
      return payloadCase_ == 1028;
    }
    /**
     * Returns the default instance unless 1028 is active.
     */
    @Override
    public Rpc.GetSubnetworkResponseMessage getGetSubnetworkResponse() {
      if (payloadCase_ == 1028) {
        return (Rpc.GetSubnetworkResponseMessage) payload_;
      }
      return Rpc.GetSubnetworkResponseMessage.getDefaultInstance();
    }
    private void setGetSubnetworkResponse(Rpc.GetSubnetworkResponseMessage value) {
      value.getClass();
      payload_ = value;
      payloadCase_ = 1028;
    }
    /**
     * Combines only with an existing 1028 payload, otherwise replaces.
     */
    private void mergeGetSubnetworkResponse(Rpc.GetSubnetworkResponseMessage value) {
      value.getClass();
      if (payloadCase_ == 1028
          && payload_ != Rpc.GetSubnetworkResponseMessage.getDefaultInstance()) {
        payload_ = Rpc.GetSubnetworkResponseMessage.newBuilder((Rpc.GetSubnetworkResponseMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1028;
    }
    private void clearGetSubnetworkResponse() {
      if (payloadCase_ == 1028) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    @Override
    public boolean hasGetVirtualChainFromBlockResponse() {
      return payloadCase_ == 1030;
    }
    /**
     * Returns the default instance unless 1030 is active.
     */
    @Override
    public Rpc.GetVirtualChainFromBlockResponseMessage getGetVirtualChainFromBlockResponse() {
      if (payloadCase_ == 1030) {
        return (Rpc.GetVirtualChainFromBlockResponseMessage) payload_;
      }
      return Rpc.GetVirtualChainFromBlockResponseMessage.getDefaultInstance();
    }
    private void setGetVirtualChainFromBlockResponse(Rpc.GetVirtualChainFromBlockResponseMessage value) {
      value.getClass();
      payload_ = value;
      payloadCase_ = 1030;
    }
    /**
     * Combines only with an existing 1030 payload, otherwise replaces.
     */
    private void mergeGetVirtualChainFromBlockResponse(Rpc.GetVirtualChainFromBlockResponseMessage value) {
      value.getClass();
      if (payloadCase_ == 1030
          && payload_ != Rpc.GetVirtualChainFromBlockResponseMessage.getDefaultInstance()) {
        payload_ = Rpc.GetVirtualChainFromBlockResponseMessage.newBuilder((Rpc.GetVirtualChainFromBlockResponseMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1030;
    }
    private void clearGetVirtualChainFromBlockResponse() {
      if (payloadCase_ == 1030) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    @Override
    public boolean hasGetBlocksResponse() {
      return payloadCase_ == 1032;
    }
    /**
     * Returns the default instance unless 1032 is active.
     */
    @Override
    public Rpc.GetBlocksResponseMessage getGetBlocksResponse() {
      if (payloadCase_ == 1032) {
        return (Rpc.GetBlocksResponseMessage) payload_;
      }
      return Rpc.GetBlocksResponseMessage.getDefaultInstance();
    }
    private void setGetBlocksResponse(Rpc.GetBlocksResponseMessage value) {
      value.getClass();
      payload_ = value;
      payloadCase_ = 1032;
    }
    /**
     * Combines only with an existing 1032 payload, otherwise replaces.
     */
    private void mergeGetBlocksResponse(Rpc.GetBlocksResponseMessage value) {
      value.getClass();
      if (payloadCase_ == 1032
          && payload_ != Rpc.GetBlocksResponseMessage.getDefaultInstance()) {
        payload_ = Rpc.GetBlocksResponseMessage.newBuilder((Rpc.GetBlocksResponseMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1032;
    }
    private void clearGetBlocksResponse() {
      if (payloadCase_ == 1032) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    @Override
    public boolean hasGetBlockCountResponse() {
      return payloadCase_ == 1034;
    }
    /**
     * Returns the default instance unless 1034 is active.
     */
    @Override
    public Rpc.GetBlockCountResponseMessage getGetBlockCountResponse() {
      if (payloadCase_ == 1034) {
        return (Rpc.GetBlockCountResponseMessage) payload_;
      }
      return Rpc.GetBlockCountResponseMessage.getDefaultInstance();
    }
    private void setGetBlockCountResponse(Rpc.GetBlockCountResponseMessage value) {
      value.getClass();
      payload_ = value;
      payloadCase_ = 1034;
    }
    /**
     * Combines only with an existing 1034 payload, otherwise replaces.
     */
    private void mergeGetBlockCountResponse(Rpc.GetBlockCountResponseMessage value) {
      value.getClass();
      if (payloadCase_ == 1034
          && payload_ != Rpc.GetBlockCountResponseMessage.getDefaultInstance()) {
        payload_ = Rpc.GetBlockCountResponseMessage.newBuilder((Rpc.GetBlockCountResponseMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1034;
    }
    private void clearGetBlockCountResponse() {
      if (payloadCase_ == 1034) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    @Override
    public boolean hasGetBlockDagInfoResponse() {
      return payloadCase_ == 1036;
    }
    /**
     * Returns the default instance unless 1036 is active.
     */
    @Override
    public Rpc.GetBlockDagInfoResponseMessage getGetBlockDagInfoResponse() {
      if (payloadCase_ == 1036) {
        return (Rpc.GetBlockDagInfoResponseMessage) payload_;
      }
      return Rpc.GetBlockDagInfoResponseMessage.getDefaultInstance();
    }
    private void setGetBlockDagInfoResponse(Rpc.GetBlockDagInfoResponseMessage value) {
      value.getClass();
      payload_ = value;
      payloadCase_ = 1036;
    }
    /**
     * Combines only with an existing 1036 payload, otherwise replaces.
     */
    private void mergeGetBlockDagInfoResponse(Rpc.GetBlockDagInfoResponseMessage value) {
      value.getClass();
      if (payloadCase_ == 1036
          && payload_ != Rpc.GetBlockDagInfoResponseMessage.getDefaultInstance()) {
        payload_ = Rpc.GetBlockDagInfoResponseMessage.newBuilder((Rpc.GetBlockDagInfoResponseMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1036;
    }
    private void clearGetBlockDagInfoResponse() {
      if (payloadCase_ == 1036) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    @Override
    public boolean hasResolveFinalityConflictResponse() {
      return payloadCase_ == 1038;
    }
    /**
     * Returns the default instance unless 1038 is active.
     */
    @Override
    public Rpc.ResolveFinalityConflictResponseMessage getResolveFinalityConflictResponse() {
      if (payloadCase_ == 1038) {
        return (Rpc.ResolveFinalityConflictResponseMessage) payload_;
      }
      return Rpc.ResolveFinalityConflictResponseMessage.getDefaultInstance();
    }
    private void setResolveFinalityConflictResponse(Rpc.ResolveFinalityConflictResponseMessage value) {
      value.getClass();
      payload_ = value;
      payloadCase_ = 1038;
    }
    /**
     * Combines only with an existing 1038 payload, otherwise replaces.
     */
    private void mergeResolveFinalityConflictResponse(Rpc.ResolveFinalityConflictResponseMessage value) {
      value.getClass();
      if (payloadCase_ == 1038
          && payload_ != Rpc.ResolveFinalityConflictResponseMessage.getDefaultInstance()) {
        payload_ = Rpc.ResolveFinalityConflictResponseMessage.newBuilder((Rpc.ResolveFinalityConflictResponseMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1038;
    }
    private void clearResolveFinalityConflictResponse() {
      if (payloadCase_ == 1038) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    @Override
    public boolean hasNotifyFinalityConflictResponse() {
      return payloadCase_ == 1040;
    }
    /**
     * Returns the default instance unless 1040 is active.
     */
    @Override
    public Rpc.NotifyFinalityConflictResponseMessage getNotifyFinalityConflictResponse() {
      if (payloadCase_ == 1040) {
        return (Rpc.NotifyFinalityConflictResponseMessage) payload_;
      }
      return Rpc.NotifyFinalityConflictResponseMessage.getDefaultInstance();
    }
    private void setNotifyFinalityConflictResponse(Rpc.NotifyFinalityConflictResponseMessage value) {
      value.getClass();
      payload_ = value;
      payloadCase_ = 1040;
    }
    /**
     * Combines only with an existing 1040 payload, otherwise replaces. Every case number used here
     * must match the one in the has-method and getter of the same field.
     */
    private void mergeNotifyFinalityConflictResponse(Rpc.NotifyFinalityConflictResponseMessage value) {
      value.getClass();
      if (payloadCase_ == 1040
          && payload_ != Rpc.NotifyFinalityConflictResponseMessage.getDefaultInstance()) {
        payload_ = Rpc.NotifyFinalityConflictResponseMessage.newBuilder((Rpc.NotifyFinalityConflictResponseMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1040;
    }

    /**
     * Does nothing unless this member is the one currently set, so clearing one member never wipes
     * out a different member that is set.
     */
    private void clearNotifyFinalityConflictResponse() {
      if (this.payloadCase_ == 1040) {
        this.payloadCase_ = 0;
        this.payload_ = null;
      }
    }

    @Override
    public boolean hasFinalityConflictNotification() {
      return this.payloadCase_ == 1041;
    }

    @Override
    public Rpc.FinalityConflictNotificationMessage getFinalityConflictNotification() {
      // Never returns null. If no member or a different member is set, callers get the shared
      // default instance rather than the stored payload. Without this check the cast would fail on
      // another member's type.
      if (this.payloadCase_ == 1041) {
        return (Rpc.FinalityConflictNotificationMessage) this.payload_;
      } else {
        return Rpc.FinalityConflictNotificationMessage.getDefaultInstance();
      }
    }

    private void setFinalityConflictNotification(Rpc.FinalityConflictNotificationMessage value) {
      // Rejects null up front with a NullPointerException, before any field is touched. A null
      // argument therefore leaves the current payload and case unchanged.
      value.getClass();
      // Setting any member replaces whatever member was held before. The previous payload is
      // dropped, not merged.
      this.payload_ = value;
      // Written together with `payload_`. Leaving the old case in place would make the getters
      // cast the new value to the wrong type.
      this.payloadCase_ = 1041;
    }

    /**
     * Field-wise merge into this member. If a different member or nothing is set, `value` simply
     * becomes the payload, just as with set.
     */
    private void mergeFinalityConflictNotification(Rpc.FinalityConflictNotificationMessage value) {
      value.getClass();
      // Merges only when this member is already set with something other than the shared default
      // instance. Merging into the default instance would gain nothing over taking `value` as is,
      // so that case falls to the plain assignment below.
      if (this.payloadCase_ == 1041 && this.payload_ != Rpc.FinalityConflictNotificationMessage.getDefaultInstance()) {
        // Builds a new message from a copy of the current payload with `value`'s set fields merged
        // over it. The previously stored instance is not modified. `buildPartial` is used, so no
        // required-field check runs here.
        this.payload_ = Rpc.FinalityConflictNotificationMessage.newBuilder((Rpc.FinalityConflictNotificationMessage) this.payload_).mergeFrom(value).buildPartial();
      } else {
        // Also covers the case where another member was set: that payload is discarded, not
        // combined.
        this.payload_ = value;
      }

      // Set after the branch so both paths leave the case pointing at this member. This matters
      // when the assignment above replaced another member's payload.
      this.payloadCase_ = 1041;
    }

    private void clearFinalityConflictNotification() {
      // Same guard as the other clear methods. After a clear, `payload_` is null and the case is
      // 0, which restores the "none set" state that the getters handle.
      if (this.payloadCase_ == 1041) {
        this.payloadCase_ = 0;
        this.payload_ = null;
      }
    }

    @Override
    public boolean hasFinalityConflictResolvedNotification() {
      return this.payloadCase_ == 1042;
    }

    @Override
    public Rpc.FinalityConflictResolvedNotificationMessage getFinalityConflictResolvedNotification() {
      if (this.payloadCase_ == 1042) {
        // Only reached when the case matches, so the stored object is known to be this type.
        return (Rpc.FinalityConflictResolvedNotificationMessage) this.payload_;
      } else {
        return Rpc.FinalityConflictResolvedNotificationMessage.getDefaultInstance();
      }
    }

    private void setFinalityConflictResolvedNotification(Rpc.FinalityConflictResolvedNotificationMessage value) {
      value.getClass();
      this.payload_ = value;
      this.payloadCase_ = 1042;
    }

    private void mergeFinalityConflictResolvedNotification(Rpc.FinalityConflictResolvedNotificationMessage value) {
      value.getClass();
      // Same rule as every merge here: an existing non-default payload of this member is merged
      // field by field, and anything else is replaced outright.
      if (this.payloadCase_ == 1042 && this.payload_ != Rpc.FinalityConflictResolvedNotificationMessage.getDefaultInstance()) {
        this.payload_ = Rpc.FinalityConflictResolvedNotificationMessage.newBuilder((Rpc.FinalityConflictResolvedNotificationMessage) this.payload_).mergeFrom(value).buildPartial();
      } else {
        this.payload_ = value;
      }

      this.payloadCase_ = 1042;
    }

    private void clearFinalityConflictResolvedNotification() {
      if (this.payloadCase_ == 1042) {
        this.payloadCase_ = 0;
        this.payload_ = null;
      }
    }

    @Override
    public boolean hasGetMempoolEntriesResponse() {
      return this.payloadCase_ == 1044;
    }

    @Override
    public Rpc.GetMempoolEntriesResponseMessage getGetMempoolEntriesResponse() {
      if (this.payloadCase_ == 1044) {
        return (Rpc.GetMempoolEntriesResponseMessage) this.payload_;
      } else {
        return Rpc.GetMempoolEntriesResponseMessage.getDefaultInstance();
      }
    }

    private void setGetMempoolEntriesResponse(Rpc.GetMempoolEntriesResponseMessage value) {
      value.getClass();
      this.payload_ = value;
      this.payloadCase_ = 1044;
    }

    private void mergeGetMempoolEntriesResponse(Rpc.GetMempoolEntriesResponseMessage value) {
      value.getClass();
      if (this.payloadCase_ == 1044 && this.payload_ != Rpc.GetMempoolEntriesResponseMessage.getDefaultInstance()) {
        // The builder starts from the current payload, and fields set in `value` take precedence
        // over it. The result is a new instance, which is stored in `payload_`.
        this.payload_ = Rpc.GetMempoolEntriesResponseMessage.newBuilder((Rpc.GetMempoolEntriesResponseMessage) this.payload_).mergeFrom(value).buildPartial();
      } else {
        this.payload_ = value;
      }

      this.payloadCase_ = 1044;
    }

    private void clearGetMempoolEntriesResponse() {
      // A call made while another member is set leaves that member in place. This makes it
      // harmless to call every clear method in turn.
      if (this.payloadCase_ == 1044) {
        this.payloadCase_ = 0;
        this.payload_ = null;
      }
    }

    @Override
    public boolean hasShutdownResponse() {
      return this.payloadCase_ == 1046;
    }

    @Override
    public Rpc.ShutdownResponseMessage getShutdownResponse() {
      if (this.payloadCase_ == 1046) {
        return (Rpc.ShutdownResponseMessage) this.payload_;
      } else {
        return Rpc.ShutdownResponseMessage.getDefaultInstance();
      }
    }

    private void setShutdownResponse(Rpc.ShutdownResponseMessage value) {
      // Null-checked before assignment, as in every setter, so a failed call never leaves
      // `payload_` null with a non-zero case.
      value.getClass();
      this.payload_ = value;
      this.payloadCase_ = 1046;
    }

    private void mergeShutdownResponse(Rpc.ShutdownResponseMessage value) {
      value.getClass();
      // The comparison is by reference, not equality. An equal but distinct empty instance still
      // goes through the builder merge, with the same resulting fields.
      if (this.payloadCase_ == 1046 && this.payload_ != Rpc.ShutdownResponseMessage.getDefaultInstance()) {
        this.payload_ = Rpc.ShutdownResponseMessage.newBuilder((Rpc.ShutdownResponseMessage) this.payload_).mergeFrom(value).buildPartial();
      } else {
        this.payload_ = value;
      }

      this.payloadCase_ = 1046;
    }

    private void clearShutdownResponse() {
      if (this.payloadCase_ == 1046) {
        this.payloadCase_ = 0;
        this.payload_ = null;
      }
    }

    @Override
    public boolean hasGetHeadersResponse() {
      return this.payloadCase_ == 1048;
    }

    @Override
    public Rpc.GetHeadersResponseMessage getGetHeadersResponse() {
      if (this.payloadCase_ == 1048) {
        return (Rpc.GetHeadersResponseMessage) this.payload_;
      } else {
        return Rpc.GetHeadersResponseMessage.getDefaultInstance();
      }
    }

    private void setGetHeadersResponse(Rpc.GetHeadersResponseMessage value) {
      value.getClass();
      this.payload_ = value;
      this.payloadCase_ = 1048;
    }

    private void mergeGetHeadersResponse(Rpc.GetHeadersResponseMessage value) {
      value.getClass();
      if (this.payloadCase_ == 1048 && this.payload_ != Rpc.GetHeadersResponseMessage.getDefaultInstance()) {
        this.payload_ = Rpc.GetHeadersResponseMessage.newBuilder((Rpc.GetHeadersResponseMessage) this.payload_).mergeFrom(value).buildPartial();
      } else {
        this.payload_ = value;
      }

      this.payloadCase_ = 1048;
    }

    private void clearGetHeadersResponse() {
      if (this.payloadCase_ == 1048) {
        this.payloadCase_ = 0;
        this.payload_ = null;
      }
    }

    @Override
    public boolean hasNotifyUtxosChangedResponse() {
      return this.payloadCase_ == 1050;
    }

    @Override
    public Rpc.NotifyUtxosChangedResponseMessage getNotifyUtxosChangedResponse() {
      if (this.payloadCase_ == 1050) {
        return (Rpc.NotifyUtxosChangedResponseMessage) this.payload_;
      } else {
        return Rpc.NotifyUtxosChangedResponseMessage.getDefaultInstance();
      }
    }

    private void setNotifyUtxosChangedResponse(Rpc.NotifyUtxosChangedResponseMessage value) {
      value.getClass();
      this.payload_ = value;
      this.payloadCase_ = 1050;
    }

    private void mergeNotifyUtxosChangedResponse(Rpc.NotifyUtxosChangedResponseMessage value) {
      value.getClass();
      if (this.payloadCase_ == 1050 && this.payload_ != Rpc.NotifyUtxosChangedResponseMessage.getDefaultInstance()) {
        this.payload_ = Rpc.NotifyUtxosChangedResponseMessage.newBuilder((Rpc.NotifyUtxosChangedResponseMessage) this.payload_).mergeFrom(value).buildPartial();
      } else {
        this.payload_ = value;
      }

      this.payloadCase_ = 1050;
    }

    private void clearNotifyUtxosChangedResponse() {
      if (this.payloadCase_ == 1050) {
        this.payloadCase_ = 0;
        this.payload_ = null;
      }
    }

    @Override
    public boolean hasUtxosChangedNotification() {
      return this.payloadCase_ == 1051;
    }

    @Override
    public Rpc.UtxosChangedNotificationMessage getUtxosChangedNotification() {
      if (this.payloadCase_ == 1051) {
        return (Rpc.UtxosChangedNotificationMessage) this.payload_;
      } else {
        return Rpc.UtxosChangedNotificationMessage.getDefaultInstance();
      }
    }

    private void setUtxosChangedNotification(Rpc.UtxosChangedNotificationMessage value) {
      value.getClass();
      this.payload_ = value;
      this.payloadCase_ = 1051;
    }

    private void mergeUtxosChangedNotification(Rpc.UtxosChangedNotificationMessage value) {
      value.getClass();
      if (this.payloadCase_ == 1051 && this.payload_ != Rpc.UtxosChangedNotificationMessage.getDefaultInstance()) {
        this.payload_ = Rpc.UtxosChangedNotificationMessage.newBuilder((Rpc.UtxosChangedNotificationMessage) this.payload_).mergeFrom(value).buildPartial();
      } else {
        this.payload_ = value;
      }

      this.payloadCase_ = 1051;
    }

    private void clearUtxosChangedNotification() {
      if (this.payloadCase_ == 1051) {
        this.payloadCase_ = 0;
        this.payload_ = null;
      }
    }

    @Override
    public boolean hasGetUtxosByAddressesResponse() {
      return this.payloadCase_ == 1053;
    }

    @Override
    public Rpc.GetUtxosByAddressesResponseMessage getGetUtxosByAddressesResponse() {
      if (this.payloadCase_ == 1053) {
        return (Rpc.GetUtxosByAddressesResponseMessage) this.payload_;
      } else {
        return Rpc.GetUtxosByAddressesResponseMessage.getDefaultInstance();
      }
    }

    private void setGetUtxosByAddressesResponse(Rpc.GetUtxosByAddressesResponseMessage value) {
      value.getClass();
      this.payload_ = value;
      this.payloadCase_ = 1053;
    }

    private void mergeGetUtxosByAddressesResponse(Rpc.GetUtxosByAddressesResponseMessage value) {
      value.getClass();
      if (this.payloadCase_ == 1053 && this.payload_ != Rpc.GetUtxosByAddressesResponseMessage.getDefaultInstance()) {
        this.payload_ = Rpc.GetUtxosByAddressesResponseMessage.newBuilder((Rpc.GetUtxosByAddressesResponseMessage) this.payload_).mergeFrom(value).buildPartial();
      } else {
        this.payload_ = value;
      }

      this.payloadCase_ = 1053;
    }

    private void clearGetUtxosByAddressesResponse() {
      if (this.payloadCase_ == 1053) {
        this.payloadCase_ = 0;
        this.payload_ = null;
      }
    }

    @Override
    public boolean hasGetSinkBlueScoreResponse() {
      return this.payloadCase_ == 1055;
    }

    @Override
    public Rpc.GetSinkBlueScoreResponseMessage getGetSinkBlueScoreResponse() {
      if (this.payloadCase_ == 1055) {
        return (Rpc.GetSinkBlueScoreResponseMessage) this.payload_;
      } else {
        return Rpc.GetSinkBlueScoreResponseMessage.getDefaultInstance();
      }
    }

    private void setGetSinkBlueScoreResponse(Rpc.GetSinkBlueScoreResponseMessage value) {
      value.getClass();
      this.payload_ = value;
      this.payloadCase_ = 1055;
    }

    private void mergeGetSinkBlueScoreResponse(Rpc.GetSinkBlueScoreResponseMessage value) {
      value.getClass();
      if (this.payloadCase_ == 1055 && this.payload_ != Rpc.GetSinkBlueScoreResponseMessage.getDefaultInstance()) {
        this.payload_ = Rpc.GetSinkBlueScoreResponseMessage.newBuilder((Rpc.GetSinkBlueScoreResponseMessage) this.payload_).mergeFrom(value).buildPartial();
      } else {
        this.payload_ = value;
      }

      this.payloadCase_ = 1055;
    }

    private void clearGetSinkBlueScoreResponse() {
      if (this.payloadCase_ == 1055) {
        this.payloadCase_ = 0;
        this.payload_ = null;
      }
    }

    @Override
    public boolean hasNotifySinkBlueScoreChangedResponse() {
      return this.payloadCase_ == 1057;
    }

    @Override
    public Rpc.NotifySinkBlueScoreChangedResponseMessage getNotifySinkBlueScoreChangedResponse() {
      if (this.payloadCase_ == 1057) {
        return (Rpc.NotifySinkBlueScoreChangedResponseMessage) this.payload_;
      } else {
        return Rpc.NotifySinkBlueScoreChangedResponseMessage.getDefaultInstance();
      }
    }

    private void setNotifySinkBlueScoreChangedResponse(Rpc.NotifySinkBlueScoreChangedResponseMessage value) {
      value.getClass();
      this.payload_ = value;
      this.payloadCase_ = 1057;
    }

    private void mergeNotifySinkBlueScoreChangedResponse(Rpc.NotifySinkBlueScoreChangedResponseMessage value) {
      value.getClass();
      if (this.payloadCase_ == 1057 && this.payload_ != Rpc.NotifySinkBlueScoreChangedResponseMessage.getDefaultInstance()) {
        this.payload_ = Rpc.NotifySinkBlueScoreChangedResponseMessage.newBuilder((Rpc.NotifySinkBlueScoreChangedResponseMessage) this.payload_).mergeFrom(value).buildPartial();
      } else {
        this.payload_ = value;
      }

      this.payloadCase_ = 1057;
    }

    private void clearNotifySinkBlueScoreChangedResponse() {
      if (this.payloadCase_ == 1057) {
        this.payloadCase_ = 0;
        this.payload_ = null;
      }
    }

    @Override
    public boolean hasSinkBlueScoreChangedNotification() {
      return this.payloadCase_ == 1058;
    }

    @Override
    public Rpc.SinkBlueScoreChangedNotificationMessage getSinkBlueScoreChangedNotification() {
      if (this.payloadCase_ == 1058) {
        return (Rpc.SinkBlueScoreChangedNotificationMessage) this.payload_;
      } else {
        return Rpc.SinkBlueScoreChangedNotificationMessage.getDefaultInstance();
      }
    }

    private void setSinkBlueScoreChangedNotification(Rpc.SinkBlueScoreChangedNotificationMessage value) {
      value.getClass();
      this.payload_ = value;
      this.payloadCase_ = 1058;
    }

    private void mergeSinkBlueScoreChangedNotification(Rpc.SinkBlueScoreChangedNotificationMessage value) {
      value.getClass();
      if (this.payloadCase_ == 1058 && this.payload_ != Rpc.SinkBlueScoreChangedNotificationMessage.getDefaultInstance()) {
        this.payload_ = Rpc.SinkBlueScoreChangedNotificationMessage.newBuilder((Rpc.SinkBlueScoreChangedNotificationMessage) this.payload_).mergeFrom(value).buildPartial();
      } else {
        this.payload_ = value;
      }

      this.payloadCase_ = 1058;
    }

    private void clearSinkBlueScoreChangedNotification() {
      if (this.payloadCase_ == 1058) {
        this.payloadCase_ = 0;
        this.payload_ = null;
      }
    }

    @Override
    public boolean hasBanResponse() {
      return this.payloadCase_ == 1060;
    }

    @Override
    public Rpc.BanResponseMessage getBanResponse() {
      if (this.payloadCase_ == 1060) {
        return (Rpc.BanResponseMessage) this.payload_;
      } else {
        return Rpc.BanResponseMessage.getDefaultInstance();
      }
    }

    private void setBanResponse(Rpc.BanResponseMessage value) {
      value.getClass();
      this.payload_ = value;
      this.payloadCase_ = 1060;
    }

    private void mergeBanResponse(Rpc.BanResponseMessage value) {
      value.getClass();
      if (this.payloadCase_ == 1060 && this.payload_ != Rpc.BanResponseMessage.getDefaultInstance()) {
        this.payload_ = Rpc.BanResponseMessage.newBuilder((Rpc.BanResponseMessage) this.payload_).mergeFrom(value).buildPartial();
      } else {
        this.payload_ = value;
      }

      this.payloadCase_ = 1060;
    }

    private void clearBanResponse() {
      if (this.payloadCase_ == 1060) {
        this.payloadCase_ = 0;
        this.payload_ = null;
      }
    }

    @Override
    public boolean hasUnbanResponse() {
      return this.payloadCase_ == 1062;
    }

    @Override
    public Rpc.UnbanResponseMessage getUnbanResponse() {
      if (this.payloadCase_ == 1062) {
        return (Rpc.UnbanResponseMessage) this.payload_;
      } else {
        return Rpc.UnbanResponseMessage.getDefaultInstance();
      }
    }

    private void setUnbanResponse(Rpc.UnbanResponseMessage value) {
      value.getClass();
      this.payload_ = value;
      this.payloadCase_ = 1062;
    }

    private void mergeUnbanResponse(Rpc.UnbanResponseMessage value) {
      value.getClass();
      if (this.payloadCase_ == 1062 && this.payload_ != Rpc.UnbanResponseMessage.getDefaultInstance()) {
        this.payload_ = Rpc.UnbanResponseMessage.newBuilder((Rpc.UnbanResponseMessage) this.payload_).mergeFrom(value).buildPartial();
      } else {
        this.payload_ = value;
      }

      this.payloadCase_ = 1062;
    }

    private void clearUnbanResponse() {
      if (this.payloadCase_ == 1062) {
        this.payloadCase_ = 0;
        this.payload_ = null;
      }
    }

    @Override
    public boolean hasGetInfoResponse() {
      return this.payloadCase_ == 1064;
    }

    @Override
    public Rpc.GetInfoResponseMessage getGetInfoResponse() {
      if (this.payloadCase_ == 1064) {
        return (Rpc.GetInfoResponseMessage) this.payload_;
      } else {
        return Rpc.GetInfoResponseMessage.getDefaultInstance();
      }
    }

    private void setGetInfoResponse(Rpc.GetInfoResponseMessage value) {
      value.getClass();
      this.payload_ = value;
      this.payloadCase_ = 1064;
    }

    private void mergeGetInfoResponse(Rpc.GetInfoResponseMessage value) {
      value.getClass();
      if (this.payloadCase_ == 1064 && this.payload_ != Rpc.GetInfoResponseMessage.getDefaultInstance()) {
        this.payload_ = Rpc.GetInfoResponseMessage.newBuilder((Rpc.GetInfoResponseMessage) this.payload_).mergeFrom(value).buildPartial();
      } else {
        this.payload_ = value;
      }

      this.payloadCase_ = 1064;
    }

    private void clearGetInfoResponse() {
      if (this.payloadCase_ == 1064) {
        this.payloadCase_ = 0;
        this.payload_ = null;
      }
    }

    @Override
    public boolean hasStopNotifyingUtxosChangedResponse() {
      return this.payloadCase_ == 1066;
    }

    @Override
    public Rpc.StopNotifyingUtxosChangedResponseMessage getStopNotifyingUtxosChangedResponse() {
      if (this.payloadCase_ == 1066) {
        return (Rpc.StopNotifyingUtxosChangedResponseMessage) this.payload_;
      } else {
        return Rpc.StopNotifyingUtxosChangedResponseMessage.getDefaultInstance();
      }
    }

    private void setStopNotifyingUtxosChangedResponse(Rpc.StopNotifyingUtxosChangedResponseMessage value) {
      value.getClass();
      this.payload_ = value;
      this.payloadCase_ = 1066;
    }

    private void mergeStopNotifyingUtxosChangedResponse(Rpc.StopNotifyingUtxosChangedResponseMessage value) {
      value.getClass();
      if (this.payloadCase_ == 1066 && this.payload_ != Rpc.StopNotifyingUtxosChangedResponseMessage.getDefaultInstance()) {
        this.payload_ = Rpc.StopNotifyingUtxosChangedResponseMessage.newBuilder((Rpc.StopNotifyingUtxosChangedResponseMessage) this.payload_).mergeFrom(value).buildPartial();
      } else {
        this.payload_ = value;
      }

      this.payloadCase_ = 1066;
    }

    private void clearStopNotifyingUtxosChangedResponse() {
      if (this.payloadCase_ == 1066) {
        this.payloadCase_ = 0;
        this.payload_ = null;
      }
    }

    @Override
    public boolean hasNotifyPruningPointUtxoSetOverrideResponse() {
      return this.payloadCase_ == 1068;
    }

    /**
     * Like every getter here, this returns the stored instance itself when the case matches. Any
     * change to that object would be visible through this message.
     */
    @Override
    public Rpc.NotifyPruningPointUtxoSetOverrideResponseMessage getNotifyPruningPointUtxoSetOverrideResponse() {
      if (this.payloadCase_ == 1068) {
        return (Rpc.NotifyPruningPointUtxoSetOverrideResponseMessage) this.payload_;
      } else {
        return Rpc.NotifyPruningPointUtxoSetOverrideResponseMessage.getDefaultInstance();
      }
    }

    private void setNotifyPruningPointUtxoSetOverrideResponse(Rpc.NotifyPruningPointUtxoSetOverrideResponseMessage value) {
      value.getClass();
      this.payload_ = value;
      this.payloadCase_ = 1068;
    }

    private void mergeNotifyPruningPointUtxoSetOverrideResponse(Rpc.NotifyPruningPointUtxoSetOverrideResponseMessage value) {
      value.getClass();
      if (this.payloadCase_ == 1068 && this.payload_ != Rpc.NotifyPruningPointUtxoSetOverrideResponseMessage.getDefaultInstance()) {
        this.payload_ = Rpc.NotifyPruningPointUtxoSetOverrideResponseMessage.newBuilder((Rpc.NotifyPruningPointUtxoSetOverrideResponseMessage) this.payload_).mergeFrom(value).buildPartial();
      } else {
        this.payload_ = value;
      }

      this.payloadCase_ = 1068;
    }

    private void clearNotifyPruningPointUtxoSetOverrideResponse() {
      // Resetting the case to 0 before nulling `payload_` keeps the "0 means no payload" rule that
      // the getters check first.
      if (this.payloadCase_ == 1068) {
        this.payloadCase_ = 0;
        this.payload_ = null;
      }
    }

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

        private void setGetDaaScoreTimestampEstimateResponse(Rpc.GetDaaScoreTimestampEstimateResponseMessage value) {
            value.getClass();
            payload_ = value;
            payloadCase_ = 1097;
        }

        private void mergeGetDaaScoreTimestampEstimateResponse(Rpc.GetDaaScoreTimestampEstimateResponseMessage value) {
            value.getClass();
            if (payloadCase_ == 1097 &&
                    payload_ != Rpc.GetDaaScoreTimestampEstimateResponseMessage.getDefaultInstance()) {
                payload_ = Rpc.GetDaaScoreTimestampEstimateResponseMessage.newBuilder((Rpc.GetDaaScoreTimestampEstimateResponseMessage) payload_)
                        .mergeFrom(value).buildPartial();
            } else {
                payload_ = value;
            }
            payloadCase_ = 1097;
        }

        private void clearGetDaaScoreTimestampEstimateResponse() {
            if (payloadCase_ == 1097) {
                payloadCase_ = 0;
                payload_ = null;
            }
        }

        @Override
        public boolean hasSubmitTransactionReplacementResponse() {
            return payloadCase_ == 1101;
        }

        @Override
        public Rpc.SubmitTransactionReplacementResponseMessage getSubmitTransactionReplacementResponse() {
            if (payloadCase_ == 1101) {
                return (Rpc.SubmitTransactionReplacementResponseMessage) payload_;
            }
            return Rpc.SubmitTransactionReplacementResponseMessage.getDefaultInstance();
        }

        private void setSubmitTransactionReplacementResponse(Rpc.SubmitTransactionReplacementResponseMessage value) {
            value.getClass();
            payload_ = value;
            payloadCase_ = 1101;
        }

        private void mergeSubmitTransactionReplacementResponse(Rpc.SubmitTransactionReplacementResponseMessage value) {
            value.getClass();
            if (payloadCase_ == 1101 &&
                    payload_ != Rpc.SubmitTransactionReplacementResponseMessage.getDefaultInstance()) {
                payload_ = Rpc.SubmitTransactionReplacementResponseMessage.newBuilder((Rpc.SubmitTransactionReplacementResponseMessage) payload_)
                        .mergeFrom(value).buildPartial();
            } else {
                payload_ = value;
            }
            payloadCase_ = 1101;
        }

        private void clearSubmitTransactionReplacementResponse() {
            if (payloadCase_ == 1101) {
                payloadCase_ = 0;
                payload_ = null;
            }
        }

        @Override
        public boolean hasGetConnectionsResponse() {
            return payloadCase_ == 1103;
        }

        @Override
        public Rpc.GetConnectionsResponseMessage getGetConnectionsResponse() {
            if (payloadCase_ == 1103) {
                return (Rpc.GetConnectionsResponseMessage) payload_;
            }
            return Rpc.GetConnectionsResponseMessage.getDefaultInstance();
        }

        private void setGetConnectionsResponse(Rpc.GetConnectionsResponseMessage value) {
            value.getClass();
            payload_ = value;
            payloadCase_ = 1103;
        }

        private void mergeGetConnectionsResponse(Rpc.GetConnectionsResponseMessage value) {
            value.getClass();
            if (payloadCase_ == 1103 &&
                    payload_ != Rpc.GetConnectionsResponseMessage.getDefaultInstance()) {
                payload_ = Rpc.GetConnectionsResponseMessage.newBuilder((Rpc.GetConnectionsResponseMessage) payload_)
                        .mergeFrom(value).buildPartial();
            } else {
                payload_ = value;
            }
            payloadCase_ = 1103;
        }

        private void clearGetConnectionsResponse() {
            if (payloadCase_ == 1103) {
                payloadCase_ = 0;
                payload_ = null;
            }
        }

        @Override
        public boolean hasGetSystemInfoResponse() {
            return payloadCase_ == 1105;
        }

        @Override
        public Rpc.GetSystemInfoResponseMessage getGetSystemInfoResponse() {
            if (payloadCase_ == 1105) {
                return (Rpc.GetSystemInfoResponseMessage) payload_;
            }
            return Rpc.GetSystemInfoResponseMessage.getDefaultInstance();
        }

        private void setGetSystemInfoResponse(Rpc.GetSystemInfoResponseMessage value) {
            value.getClass();
            payload_ = value;
            payloadCase_ = 1105;
        }

        private void mergeGetSystemInfoResponse(Rpc.GetSystemInfoResponseMessage value) {
            value.getClass();
            if (payloadCase_ == 1105 &&
                    payload_ != Rpc.GetSystemInfoResponseMessage.getDefaultInstance()) {
                payload_ = Rpc.GetSystemInfoResponseMessage.newBuilder((Rpc.GetSystemInfoResponseMessage) payload_)
                        .mergeFrom(value).buildPartial();
            } else {
                payload_ = value;
            }
            payloadCase_ = 1105;
        }

        private void clearGetSystemInfoResponse() {
            if (payloadCase_ == 1105) {
                payloadCase_ = 0;
                payload_ = null;
            }
        }

        @Override
        public boolean hasGetFeeEstimateResponse() {
            return payloadCase_ == 1107;
        }

        @Override
        public Rpc.GetFeeEstimateResponseMessage getGetFeeEstimateResponse() {
            if (payloadCase_ == 1107) {
                return (Rpc.GetFeeEstimateResponseMessage) payload_;
            }
            return Rpc.GetFeeEstimateResponseMessage.getDefaultInstance();
        }

        private void setGetFeeEstimateResponse(Rpc.GetFeeEstimateResponseMessage value) {
            value.getClass();
            payload_ = value;
            payloadCase_ = 1107;
        }

        private void mergeGetFeeEstimateResponse(Rpc.GetFeeEstimateResponseMessage value) {
            value.getClass();
            if (payloadCase_ == 1107 &&
                    payload_ != Rpc.GetFeeEstimateResponseMessage.getDefaultInstance()) {
                payload_ = Rpc.GetFeeEstimateResponseMessage.newBuilder((Rpc.GetFeeEstimateResponseMessage) payload_)
                        .mergeFrom(value).buildPartial();
            } else {
                payload_ = value;
            }
            payloadCase_ = 1107;
        }

        private void clearGetFeeEstimateResponse() {
            if (payloadCase_ == 1107) {
                payloadCase_ = 0;
                payload_ = null;
            }
        }

        @Override
        public boolean hasGetFeeEstimateExperimentalResponse() {
            return payloadCase_ == 1109;
        }

        @Override
        public Rpc.GetFeeEstimateExperimentalResponseMessage getGetFeeEstimateExperimentalResponse() {
            if (payloadCase_ == 1109) {
                return (Rpc.GetFeeEstimateExperimentalResponseMessage) payload_;
            }
            return Rpc.GetFeeEstimateExperimentalResponseMessage.getDefaultInstance();
        }

        private void setGetFeeEstimateExperimentalResponse(Rpc.GetFeeEstimateExperimentalResponseMessage value) {
            value.getClass();
            payload_ = value;
            payloadCase_ = 1109;
        }

        private void mergeGetFeeEstimateExperimentalResponse(Rpc.GetFeeEstimateExperimentalResponseMessage value) {
            value.getClass();
            if (payloadCase_ == 1109 &&
                    payload_ != Rpc.GetFeeEstimateExperimentalResponseMessage.getDefaultInstance()) {
                payload_ = Rpc.GetFeeEstimateExperimentalResponseMessage.newBuilder((Rpc.GetFeeEstimateExperimentalResponseMessage) payload_)
                        .mergeFrom(value).buildPartial();
            } else {
                payload_ = value;
            }
            payloadCase_ = 1109;
        }

        private void clearGetFeeEstimateExperimentalResponse() {
            if (payloadCase_ == 1109) {
                payloadCase_ = 0;
                payload_ = null;
            }
        }

        @Override
        public boolean hasGetCurrentBlockColorResponse() {
            return payloadCase_ == 1111;
        }

        @Override
        public Rpc.GetCurrentBlockColorResponseMessage getGetCurrentBlockColorResponse() {
            if (payloadCase_ == 1111) {
                return (Rpc.GetCurrentBlockColorResponseMessage) payload_;
            }
            return Rpc.GetCurrentBlockColorResponseMessage.getDefaultInstance();
        }

        private void setGetCurrentBlockColorResponse(Rpc.GetCurrentBlockColorResponseMessage value) {
            value.getClass();
            payload_ = value;
            payloadCase_ = 1111;
        }

        private void mergeGetCurrentBlockColorResponse(Rpc.GetCurrentBlockColorResponseMessage value) {
            value.getClass();
            if (payloadCase_ == 1111 &&
                    payload_ != Rpc.GetCurrentBlockColorResponseMessage.getDefaultInstance()) {
                payload_ = Rpc.GetCurrentBlockColorResponseMessage.newBuilder((Rpc.GetCurrentBlockColorResponseMessage) payload_)
                        .mergeFrom(value).buildPartial();
            } else {
                payload_ = value;
            }
            payloadCase_ = 1111;
        }

        private void clearGetCurrentBlockColorResponse() {
            if (payloadCase_ == 1111) {
                payloadCase_ = 0;
                payload_ = null;
            }
        }

        @Override
        public boolean hasGetUtxoReturnAddressResponse() {
            return payloadCase_ == 1113;
        }

        @Override
        public Rpc.GetUtxoReturnAddressResponseMessage getGetUtxoReturnAddressResponse() {
            if (payloadCase_ == 1113) {
                return (Rpc.GetUtxoReturnAddressResponseMessage) payload_;
            }
            return Rpc.GetUtxoReturnAddressResponseMessage.getDefaultInstance();
        }

        private void setGetUtxoReturnAddressResponse(Rpc.GetUtxoReturnAddressResponseMessage value) {
            value.getClass();
            payload_ = value;
            payloadCase_ = 1113;
        }

        private void mergeGetUtxoReturnAddressResponse(Rpc.GetUtxoReturnAddressResponseMessage value) {
            value.getClass();
            if (payloadCase_ == 1113 &&
                    payload_ != Rpc.GetUtxoReturnAddressResponseMessage.getDefaultInstance()) {
                payload_ = Rpc.GetUtxoReturnAddressResponseMessage.newBuilder((Rpc.GetUtxoReturnAddressResponseMessage) payload_)
                        .mergeFrom(value).buildPartial();
            } else {
                payload_ = value;
            }
            payloadCase_ = 1113;
        }

        private void clearGetUtxoReturnAddressResponse() {
            if (payloadCase_ == 1113) {
                payloadCase_ = 0;
                payload_ = null;
            }
        }

        @Override
        public boolean hasGetVirtualChainFromBlockV2Response() {
            return payloadCase_ == 1115;
        }

        @Override
        public Rpc.GetVirtualChainFromBlockV2ResponseMessage getGetVirtualChainFromBlockV2Response() {
            if (payloadCase_ == 1115) {
                return (Rpc.GetVirtualChainFromBlockV2ResponseMessage) payload_;
            }
            return Rpc.GetVirtualChainFromBlockV2ResponseMessage.getDefaultInstance();
        }

        private void setGetVirtualChainFromBlockV2Response(Rpc.GetVirtualChainFromBlockV2ResponseMessage value) {
            value.getClass();
            payload_ = value;
            payloadCase_ = 1115;
        }

        private void mergeGetVirtualChainFromBlockV2Response(Rpc.GetVirtualChainFromBlockV2ResponseMessage value) {
            value.getClass();
            if (payloadCase_ == 1115 &&
                    payload_ != Rpc.GetVirtualChainFromBlockV2ResponseMessage.getDefaultInstance()) {
                payload_ = Rpc.GetVirtualChainFromBlockV2ResponseMessage.newBuilder((Rpc.GetVirtualChainFromBlockV2ResponseMessage) payload_)
                        .mergeFrom(value).buildPartial();
            } else {
                payload_ = value;
            }
            payloadCase_ = 1115;
        }

        private void clearGetVirtualChainFromBlockV2Response() {
            if (payloadCase_ == 1115) {
                payloadCase_ = 0;
                payload_ = null;
            }
        }

        public static Messages.KaspadResponse parseFrom(
                ByteBuffer data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }

        public static Messages.KaspadResponse parseFrom(
                ByteBuffer data,
                ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static Messages.KaspadResponse parseFrom(
                ByteString data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }

        public static Messages.KaspadResponse parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static Messages.KaspadResponse parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }

        public static Messages.KaspadResponse parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static Messages.KaspadResponse parseFrom(InputStream input) throws IOException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }

        public static Messages.KaspadResponse parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Messages.KaspadResponse parseDelimitedFrom(InputStream input)
                throws IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static Messages.KaspadResponse parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Messages.KaspadResponse parseFrom(
                CodedInputStream input) throws IOException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }

        public static Messages.KaspadResponse parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(Messages.KaspadResponse prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        @Override
        protected final Object dynamicMethod(
                GeneratedMessageLite.MethodToInvoke method,
                Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new Messages.KaspadResponse();
                case NEW_BUILDER:
                    return new Builder();
                case BUILD_MESSAGE_INFO: {
                    // Field names and the message classes of the payload oneof, in schema order
                    Object[] objects = {"payload_", "payloadCase_", "id_", Rpc.GetCurrentNetworkResponseMessage.class,
                            Rpc.SubmitBlockResponseMessage.class, Rpc.GetBlockTemplateResponseMessage.class,
                            Rpc.NotifyBlockAddedResponseMessage.class, Rpc.BlockAddedNotificationMessage.class,
                            Rpc.GetPeerAddressesResponseMessage.class, Rpc.GetSinkResponseMessage.class,
                            Rpc.GetMempoolEntryResponseMessage.class, Rpc.GetConnectedPeerInfoResponseMessage.class,
                            Rpc.AddPeerResponseMessage.class, Rpc.SubmitTransactionResponseMessage.class,
                            Rpc.NotifyVirtualChainChangedResponseMessage.class,
                            Rpc.VirtualChainChangedNotificationMessage.class, Rpc.GetBlockResponseMessage.class,
                            Rpc.GetSubnetworkResponseMessage.class,
                            Rpc.GetVirtualChainFromBlockResponseMessage.class, Rpc.GetBlocksResponseMessage.class,
                            Rpc.GetBlockCountResponseMessage.class, Rpc.GetBlockDagInfoResponseMessage.class,
                            Rpc.ResolveFinalityConflictResponseMessage.class,
                            Rpc.NotifyFinalityConflictResponseMessage.class,
                            Rpc.FinalityConflictNotificationMessage.class,
                            Rpc.FinalityConflictResolvedNotificationMessage.class,
                            Rpc.GetMempoolEntriesResponseMessage.class, Rpc.ShutdownResponseMessage.class,
                            Rpc.GetHeadersResponseMessage.class, Rpc.NotifyUtxosChangedResponseMessage.class,
                            Rpc.UtxosChangedNotificationMessage.class, Rpc.GetUtxosByAddressesResponseMessage.class,
                            Rpc.GetSinkBlueScoreResponseMessage.class,
                            Rpc.NotifySinkBlueScoreChangedResponseMessage.class,
                            Rpc.SinkBlueScoreChangedNotificationMessage.class, Rpc.BanResponseMessage.class,
                            Rpc.UnbanResponseMessage.class, Rpc.GetInfoResponseMessage.class,
                            Rpc.StopNotifyingUtxosChangedResponseMessage.class,
                            Rpc.NotifyPruningPointUtxoSetOverrideResponseMessage.class,
                            Rpc.PruningPointUtxoSetOverrideNotificationMessage.class,
                            Rpc.StopNotifyingPruningPointUtxoSetOverrideResponseMessage.class,
                            Rpc.EstimateNetworkHashesPerSecondResponseMessage.class,
                            Rpc.NotifyVirtualDaaScoreChangedResponseMessage.class,
                            Rpc.VirtualDaaScoreChangedNotificationMessage.class,
                            Rpc.GetBalanceByAddressResponseMessage.class,
                            Rpc.GetBalancesByAddressesResponseMessage.class,
                            Rpc.NotifyNewBlockTemplateResponseMessage.class,
                            Rpc.NewBlockTemplateNotificationMessage.class,
                            Rpc.GetMempoolEntriesByAddressesResponseMessage.class,
                            Rpc.GetCoinSupplyResponseMessage.class, Rpc.PingResponseMessage.class,
                            Rpc.GetMetricsResponseMessage.class, Rpc.GetServerInfoResponseMessage.class,
                            Rpc.GetSyncStatusResponseMessage.class,
                            Rpc.GetDaaScoreTimestampEstimateResponseMessage.class,
                            Rpc.SubmitTransactionReplacementResponseMessage.class,
                            Rpc.GetConnectionsResponseMessage.class, Rpc.GetSystemInfoResponseMessage.class,
                            Rpc.GetFeeEstimateResponseMessage.class,
                            Rpc.GetFeeEstimateExperimentalResponseMessage.class,
                            Rpc.GetCurrentBlockColorResponseMessage.class,
                            Rpc.GetUtxoReturnAddressResponseMessage.class,
                            Rpc.GetVirtualChainFromBlockV2ResponseMessage.class};
                    return newMessageInfo(DEFAULT_INSTANCE,
                            "\0>\u0001\0e\u045b>\0\0\0e\u0003\u03ea<\0\u03ec<\0\u03ee<\0\u03f0<\0\u03f1<\0\u03f3<\0\u03f5<\0\u03f7<\0\u03f9<\0\u03fb<\0\u03fd<\0\u03ff<\0\u0400<\0\u0402<\0\u0404<\0\u0406<\0\u0408<\0\u040a<\0\u040c<\0\u040e<\0\u0410<\0\u0411<\0\u0412<\0\u0414<\0\u0416<\0\u0418<\0\u041a<\0\u041b<\0\u041d<\0\u041f<\0\u0421<\0\u0422<\0\u0424<\0\u0426<\0\u0428<\0\u042a<\0\u042c<\0\u042d<\0\u042f<\0\u0431<\0\u0433<\0\u0434<\0\u0436<\0\u0438<\0\u043a<\0\u043b<\0\u043d<\0\u043f<\0\u0441<\0\u0443<\0\u0445<\0\u0447<\0\u0449<\0\u044d<\0\u044f<\0\u0451<\0\u0453<\0\u0455<\0\u0457<\0\u0459<\0\u045b<\0",
                            objects);
                }
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER: {
                    Parser<Messages.KaspadResponse> parser = PARSER;
                    if (parser == null) {
                        synchronized (Messages.KaspadResponse.class) {
                            Parser lockedParser = PARSER;
                            if (lockedParser == null) {
                                lockedParser = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                                PARSER = lockedParser;
                            }
                            return lockedParser;
                        }
                    }
                    return parser;
                }
                case GET_MEMOIZED_IS_INITIALIZED:
                    return (byte) 1;
                default:
                    throw null;
            }
        }

        public static Messages.KaspadResponse getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

  /**
   * Says which member of the payload oneof is set. Each constant carries that member's field
   * number on the wire, so the numbers must stay in step with the message definition. Renumbering
   * one breaks decoding of messages already encoded with the old number.
   */
  public enum PayloadCase {
    GETCURRENTNETWORKRESPONSE(1002),
    SUBMITBLOCKRESPONSE(1004),
    GETBLOCKTEMPLATERESPONSE(1006),
    NOTIFYBLOCKADDEDRESPONSE(1008),
    BLOCKADDEDNOTIFICATION(1009),
    GETPEERADDRESSESRESPONSE(1011),
    GETSINKRESPONSE(1013),
    GETMEMPOOLENTRYRESPONSE(1015),
    GETCONNECTEDPEERINFORESPONSE(1017),
    ADDPEERRESPONSE(1019),
    SUBMITTRANSACTIONRESPONSE(1021),
    NOTIFYVIRTUALCHAINCHANGEDRESPONSE(1023),
    VIRTUALCHAINCHANGEDNOTIFICATION(1024),
    GETBLOCKRESPONSE(1026),
    GETSUBNETWORKRESPONSE(1028),
    GETVIRTUALCHAINFROMBLOCKRESPONSE(1030),
    GETBLOCKSRESPONSE(1032),
    GETBLOCKCOUNTRESPONSE(1034),
    GETBLOCKDAGINFORESPONSE(1036),
    RESOLVEFINALITYCONFLICTRESPONSE(1038),
    NOTIFYFINALITYCONFLICTRESPONSE(1040),
    FINALITYCONFLICTNOTIFICATION(1041),
    FINALITYCONFLICTRESOLVEDNOTIFICATION(1042),
    GETMEMPOOLENTRIESRESPONSE(1044),
    SHUTDOWNRESPONSE(1046),
    GETHEADERSRESPONSE(1048),
    NOTIFYUTXOSCHANGEDRESPONSE(1050),
    UTXOSCHANGEDNOTIFICATION(1051),
    GETUTXOSBYADDRESSESRESPONSE(1053),
    GETSINKBLUESCORERESPONSE(1055),
    NOTIFYSINKBLUESCORECHANGEDRESPONSE(1057),
    SINKBLUESCORECHANGEDNOTIFICATION(1058),
    BANRESPONSE(1060),
    UNBANRESPONSE(1062),
    GETINFORESPONSE(1064),
    STOPNOTIFYINGUTXOSCHANGEDRESPONSE(1066),
    NOTIFYPRUNINGPOINTUTXOSETOVERRIDERESPONSE(1068),
    PRUNINGPOINTUTXOSETOVERRIDENOTIFICATION(1069),
    STOPNOTIFYINGPRUNINGPOINTUTXOSETOVERRIDERESPONSE(1071),
    ESTIMATENETWORKHASHESPERSECONDRESPONSE(1073),
    NOTIFYVIRTUALDAASCORECHANGEDRESPONSE(1075),
    VIRTUALDAASCORECHANGEDNOTIFICATION(1076),
    GETBALANCEBYADDRESSRESPONSE(1078),
    GETBALANCESBYADDRESSESRESPONSE(1080),
    NOTIFYNEWBLOCKTEMPLATERESPONSE(1082),
    NEWBLOCKTEMPLATENOTIFICATION(1083),
    GETMEMPOOLENTRIESBYADDRESSESRESPONSE(1085),
    GETCOINSUPPLYRESPONSE(1087),
    PINGRESPONSE(1089),
    GETMETRICSRESPONSE(1091),
    GETSERVERINFORESPONSE(1093),
    GETSYNCSTATUSRESPONSE(1095),
    GETDAASCORETIMESTAMPESTIMATERESPONSE(1097),
    SUBMITTRANSACTIONREPLACEMENTRESPONSE(1101),
    GETCONNECTIONSRESPONSE(1103),
    GETSYSTEMINFORESPONSE(1105),
    GETFEEESTIMATERESPONSE(1107),
    GETFEEESTIMATEEXPERIMENTALRESPONSE(1109),
    GETCURRENTBLOCKCOLORRESPONSE(1111),
    GETUTXORETURNADDRESSRESPONSE(1113),
    GETVIRTUALCHAINFROMBLOCKV2RESPONSE(1115),
    /**
     * Zero is never a valid protobuf field number, so it is reserved here to mean that no payload
     * member is set.
     */
    PAYLOAD_NOT_SET(0);
    private final int value;
    private PayloadCase(int value) {
      this.value = value;
    }
    /**
     * @param value The number of the enum to look for.
     * @return The enum associated with the given number.
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @Deprecated
    public static PayloadCase valueOf(int value) {
      return forNumber(value);
    }

    /**
     * Maps a field number back to its case. Any number not listed returns null rather than
     * PAYLOAD_NOT_SET, including gaps between listed values such as 1003 or 1099 and negative
     * values. Callers must handle null separately from the not-set case.
     */
    public static PayloadCase forNumber(int value) {
      switch (value) {
        case 0: return PAYLOAD_NOT_SET;
        case 1002: return GETCURRENTNETWORKRESPONSE;
        case 1004: return SUBMITBLOCKRESPONSE;
        case 1006: return GETBLOCKTEMPLATERESPONSE;
        case 1008: return NOTIFYBLOCKADDEDRESPONSE;
        case 1009: return BLOCKADDEDNOTIFICATION;
        case 1011: return GETPEERADDRESSESRESPONSE;
        case 1013: return GETSINKRESPONSE;
        case 1015: return GETMEMPOOLENTRYRESPONSE;
        case 1017: return GETCONNECTEDPEERINFORESPONSE;
        case 1019: return ADDPEERRESPONSE;
        case 1021: return SUBMITTRANSACTIONRESPONSE;
        case 1023: return NOTIFYVIRTUALCHAINCHANGEDRESPONSE;
        case 1024: return VIRTUALCHAINCHANGEDNOTIFICATION;
        case 1026: return GETBLOCKRESPONSE;
        case 1028: return GETSUBNETWORKRESPONSE;
        case 1030: return GETVIRTUALCHAINFROMBLOCKRESPONSE;
        case 1032: return GETBLOCKSRESPONSE;
        case 1034: return GETBLOCKCOUNTRESPONSE;
        case 1036: return GETBLOCKDAGINFORESPONSE;
        case 1038: return RESOLVEFINALITYCONFLICTRESPONSE;
        case 1040: return NOTIFYFINALITYCONFLICTRESPONSE;
        case 1041: return FINALITYCONFLICTNOTIFICATION;
        case 1042: return FINALITYCONFLICTRESOLVEDNOTIFICATION;
        case 1044: return GETMEMPOOLENTRIESRESPONSE;
        case 1046: return SHUTDOWNRESPONSE;
        case 1048: return GETHEADERSRESPONSE;
        case 1050: return NOTIFYUTXOSCHANGEDRESPONSE;
        case 1051: return UTXOSCHANGEDNOTIFICATION;
        case 1053: return GETUTXOSBYADDRESSESRESPONSE;
        case 1055: return GETSINKBLUESCORERESPONSE;
        case 1057: return NOTIFYSINKBLUESCORECHANGEDRESPONSE;
        case 1058: return SINKBLUESCORECHANGEDNOTIFICATION;
        case 1060: return BANRESPONSE;
        case 1062: return UNBANRESPONSE;
        case 1064: return GETINFORESPONSE;
        case 1066: return STOPNOTIFYINGUTXOSCHANGEDRESPONSE;
        case 1068: return NOTIFYPRUNINGPOINTUTXOSETOVERRIDERESPONSE;
        case 1069: return PRUNINGPOINTUTXOSETOVERRIDENOTIFICATION;
        case 1071: return STOPNOTIFYINGPRUNINGPOINTUTXOSETOVERRIDERESPONSE;
        case 1073: return ESTIMATENETWORKHASHESPERSECONDRESPONSE;
        case 1075: return NOTIFYVIRTUALDAASCORECHANGEDRESPONSE;
        case 1076: return VIRTUALDAASCORECHANGEDNOTIFICATION;
        case 1078: return GETBALANCEBYADDRESSRESPONSE;
        case 1080: return GETBALANCESBYADDRESSESRESPONSE;
        case 1082: return NOTIFYNEWBLOCKTEMPLATERESPONSE;
        case 1083: return NEWBLOCKTEMPLATENOTIFICATION;
        case 1085: return GETMEMPOOLENTRIESBYADDRESSESRESPONSE;
        case 1087: return GETCOINSUPPLYRESPONSE;
        case 1089: return PINGRESPONSE;
        case 1091: return GETMETRICSRESPONSE;
        case 1093: return GETSERVERINFORESPONSE;
        case 1095: return GETSYNCSTATUSRESPONSE;
        case 1097: return GETDAASCORETIMESTAMPESTIMATERESPONSE;
        case 1101: return SUBMITTRANSACTIONREPLACEMENTRESPONSE;
        case 1103: return GETCONNECTIONSRESPONSE;
        case 1105: return GETSYSTEMINFORESPONSE;
        case 1107: return GETFEEESTIMATERESPONSE;
        case 1109: return GETFEEESTIMATEEXPERIMENTALRESPONSE;
        case 1111: return GETCURRENTBLOCKCOLORRESPONSE;
        case 1113: return GETUTXORETURNADDRESSRESPONSE;
        case 1115: return GETVIRTUALCHAINFROMBLOCKV2RESPONSE;
        // An unknown number is treated as "no such case", not as an error, so nothing is thrown
        // here.
        default: return null;
      }
    }
    /**
     * Returns the payload field number, for example 1026 for GETBLOCKRESPONSE and 0 for
     * PAYLOAD_NOT_SET.
     */
    public int getNumber() {
      return this.value;
    }
  };


  /**
   * The parser is taken from the shared default instance, so every call hands back the same parser
   * for this type instead of building a new one.
   */
  public static Parser<KaspadResponse> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }


    /**
     * Mutable front end for an immutable message. Reads go straight to the wrapped instance, while
     * every write first calls copyOnWrite() so the change lands on a private copy. Without that
     * call a write could reach the shared default instance or a message already handed out.
     */
    public static final class Builder extends
        GeneratedMessageLite.Builder<
          KaspadResponse, KaspadResponse.Builder> implements
          KaspadResponseOrBuilder {
      /**
       * Private, so builders can only be obtained through the message's own factory methods. Every
       * builder starts from the empty default instance.
       */
      private Builder() {
        super(KaspadResponse.DEFAULT_INSTANCE);
      }

/**
 * Reports which payload member the builder currently holds. It reads without copying, so it is
 * cheap to call between writes.
 */
@Override

      public PayloadCase
          getPayloadCase() {
        return instance.getPayloadCase();
      }

/**
 * Affects only the payload. The id field is a separate field and is left to clearId.
 */
public KaspadResponse.Builder clearPayload() {
        // The copy must happen before the clear, or the clear would act on an instance that may be
        // shared.
        copyOnWrite();
        instance.clearPayload();
        return this;
    }

/**
 * Reads without copying. This getter, like the other getters, never triggers copyOnWrite.
 */
@Override
      public long getId() {
        return instance.getId();
      }

      /**
       * The id is not part of the payload oneof, so it can be set in any order relative to the
       * payload members.
       */
      public KaspadResponse.Builder setId(long value) {
        copyOnWrite();
        instance.setId(value);
        return this;
      }

      public KaspadResponse.Builder clearId() {
        copyOnWrite();
        instance.clearId();
        return this;
      }

      /**
       * Use this to tell a set member apart from an unset one. A getter alone cannot make that
       * distinction, because an unset message field reads as its default message.
       */
      @Override

      public boolean hasGetCurrentNetworkResponse() {
        return instance.hasGetCurrentNetworkResponse();
      }

      @Override

      public Rpc.GetCurrentNetworkResponseMessage getGetCurrentNetworkResponse() {
        return instance.getGetCurrentNetworkResponse();
      }

      /**
       * All payload members share one oneof, so setting this member replaces whichever payload
       * member was set before. The PayloadCase changes accordingly.
       */
      public KaspadResponse.Builder setGetCurrentNetworkResponse(Rpc.GetCurrentNetworkResponseMessage value) {
        copyOnWrite();
        instance.setGetCurrentNetworkResponse(value);
        return this;
      }

      /**
       * The builder is built at call time and only that snapshot is stored. Changes made to
       * builderForValue afterwards do not reach this message.
       */
      public KaspadResponse.Builder setGetCurrentNetworkResponse(
          Rpc.GetCurrentNetworkResponseMessage.Builder builderForValue) {
        copyOnWrite();
        instance.setGetCurrentNetworkResponse(builderForValue.build());
        return this;
      }

      /**
       * Unlike set, this combines the fields of value with the member already held instead of
       * discarding them. The copy step still comes first.
       */
      public KaspadResponse.Builder mergeGetCurrentNetworkResponse(Rpc.GetCurrentNetworkResponseMessage value) {
        copyOnWrite();
        instance.mergeGetCurrentNetworkResponse(value);
        return this;
      }

      /**
       * The instance method decides what clearing means for the oneof. The builder only guarantees
       * that it acts on a private copy.
       */
      public KaspadResponse.Builder clearGetCurrentNetworkResponse() {
        copyOnWrite();
        instance.clearGetCurrentNetworkResponse();
        return this;
      }

      @Override

      public boolean hasSubmitBlockResponse() {
        return instance.hasSubmitBlockResponse();
      }

      @Override

      public Rpc.SubmitBlockResponseMessage getSubmitBlockResponse() {
        return instance.getSubmitBlockResponse();
      }

      /**
       * Same oneof rule as the other setters: this displaces any other payload member that was
       * set.
       */
      public KaspadResponse.Builder setSubmitBlockResponse(Rpc.SubmitBlockResponseMessage value) {
        copyOnWrite();
        instance.setSubmitBlockResponse(value);
        return this;
      }

      /**
       * The value is snapshotted through build() here, so reusing builderForValue later is
       * independent of this message.
       */
      public KaspadResponse.Builder setSubmitBlockResponse(
          Rpc.SubmitBlockResponseMessage.Builder builderForValue) {
        copyOnWrite();
        instance.setSubmitBlockResponse(builderForValue.build());
        return this;
      }

      /**
       * Merges into the current member rather than replacing it. Call set instead when a full
       * replacement is wanted.
       */
      public KaspadResponse.Builder mergeSubmitBlockResponse(Rpc.SubmitBlockResponseMessage value) {
        copyOnWrite();
        instance.mergeSubmitBlockResponse(value);
        return this;
      }

      public KaspadResponse.Builder clearSubmitBlockResponse() {
        copyOnWrite();
        instance.clearSubmitBlockResponse();
        return this;
      }

      @Override

      public boolean hasGetBlockTemplateResponse() {
        return instance.hasGetBlockTemplateResponse();
      }

      @Override

      public Rpc.GetBlockTemplateResponseMessage getGetBlockTemplateResponse() {
        return instance.getGetBlockTemplateResponse();
      }

      public KaspadResponse.Builder setGetBlockTemplateResponse(Rpc.GetBlockTemplateResponseMessage value) {
        copyOnWrite();
        instance.setGetBlockTemplateResponse(value);
        return this;
      }

      public KaspadResponse.Builder setGetBlockTemplateResponse(
          Rpc.GetBlockTemplateResponseMessage.Builder builderForValue) {
        copyOnWrite();
        instance.setGetBlockTemplateResponse(builderForValue.build());
        return this;
      }

      public KaspadResponse.Builder mergeGetBlockTemplateResponse(Rpc.GetBlockTemplateResponseMessage value) {
        copyOnWrite();
        instance.mergeGetBlockTemplateResponse(value);
        return this;
      }

      public KaspadResponse.Builder clearGetBlockTemplateResponse() {
        copyOnWrite();
        instance.clearGetBlockTemplateResponse();
        return this;
      }

      @Override

      public boolean hasNotifyBlockAddedResponse() {
        return instance.hasNotifyBlockAddedResponse();
      }

      @Override

      public Rpc.NotifyBlockAddedResponseMessage getNotifyBlockAddedResponse() {
        return instance.getNotifyBlockAddedResponse();
      }

      public KaspadResponse.Builder setNotifyBlockAddedResponse(Rpc.NotifyBlockAddedResponseMessage value) {
        copyOnWrite();
        instance.setNotifyBlockAddedResponse(value);
        return this;
      }

      public KaspadResponse.Builder setNotifyBlockAddedResponse(
          Rpc.NotifyBlockAddedResponseMessage.Builder builderForValue) {
        copyOnWrite();
        instance.setNotifyBlockAddedResponse(builderForValue.build());
        return this;
      }

      public KaspadResponse.Builder mergeNotifyBlockAddedResponse(Rpc.NotifyBlockAddedResponseMessage value) {
        copyOnWrite();
        instance.mergeNotifyBlockAddedResponse(value);
        return this;
      }

      public KaspadResponse.Builder clearNotifyBlockAddedResponse() {
        copyOnWrite();
        instance.clearNotifyBlockAddedResponse();
        return this;
      }

      @Override

      public boolean hasBlockAddedNotification() {
        return instance.hasBlockAddedNotification();
      }

      @Override

      public Rpc.BlockAddedNotificationMessage getBlockAddedNotification() {
        return instance.getBlockAddedNotification();
      }

      /**
       * This is a notification member of the same oneof as the responses, so it cannot coexist
       * with a response payload in one message.
       */
      public KaspadResponse.Builder setBlockAddedNotification(Rpc.BlockAddedNotificationMessage value) {
        copyOnWrite();
        instance.setBlockAddedNotification(value);
        return this;
      }

      /**
       * The builder is built immediately, and later edits to it are not seen here.
       */
      public KaspadResponse.Builder setBlockAddedNotification(
          Rpc.BlockAddedNotificationMessage.Builder builderForValue) {
        copyOnWrite();
        instance.setBlockAddedNotification(builderForValue.build());
        return this;
      }

      /**
       * Merging keeps the fields already present and overlays those from value.
       */
      public KaspadResponse.Builder mergeBlockAddedNotification(Rpc.BlockAddedNotificationMessage value) {
        copyOnWrite();
        instance.mergeBlockAddedNotification(value);
        return this;
      }

      public KaspadResponse.Builder clearBlockAddedNotification() {
        copyOnWrite();
        instance.clearBlockAddedNotification();
        return this;
      }

      @Override

      public boolean hasGetPeerAddressesResponse() {
        return instance.hasGetPeerAddressesResponse();
      }

      @Override

      public Rpc.GetPeerAddressesResponseMessage getGetPeerAddressesResponse() {
        return instance.getGetPeerAddressesResponse();
      }

      public KaspadResponse.Builder setGetPeerAddressesResponse(Rpc.GetPeerAddressesResponseMessage value) {
        copyOnWrite();
        instance.setGetPeerAddressesResponse(value);
        return this;
      }

      public KaspadResponse.Builder setGetPeerAddressesResponse(
          Rpc.GetPeerAddressesResponseMessage.Builder builderForValue) {
        copyOnWrite();
        instance.setGetPeerAddressesResponse(builderForValue.build());
        return this;
      }

      public KaspadResponse.Builder mergeGetPeerAddressesResponse(Rpc.GetPeerAddressesResponseMessage value) {
        copyOnWrite();
        instance.mergeGetPeerAddressesResponse(value);
        return this;
      }

      public KaspadResponse.Builder clearGetPeerAddressesResponse() {
        copyOnWrite();
        instance.clearGetPeerAddressesResponse();
        return this;
      }

      @Override

      public boolean hasGetSinkResponse() {
        return instance.hasGetSinkResponse();
      }

      @Override

      public Rpc.GetSinkResponseMessage getGetSinkResponse() {
        return instance.getGetSinkResponse();
      }

      public KaspadResponse.Builder setGetSinkResponse(Rpc.GetSinkResponseMessage value) {
        copyOnWrite();
        instance.setGetSinkResponse(value);
        return this;
      }

      public KaspadResponse.Builder setGetSinkResponse(
          Rpc.GetSinkResponseMessage.Builder builderForValue) {
        copyOnWrite();
        instance.setGetSinkResponse(builderForValue.build());
        return this;
      }

      public KaspadResponse.Builder mergeGetSinkResponse(Rpc.GetSinkResponseMessage value) {
        copyOnWrite();
        instance.mergeGetSinkResponse(value);
        return this;
      }

      public KaspadResponse.Builder clearGetSinkResponse() {
        copyOnWrite();
        instance.clearGetSinkResponse();
        return this;
      }

      @Override

      public boolean hasGetMempoolEntryResponse() {
        return instance.hasGetMempoolEntryResponse();
      }

      @Override

      public Rpc.GetMempoolEntryResponseMessage getGetMempoolEntryResponse() {
        return instance.getGetMempoolEntryResponse();
      }

      public KaspadResponse.Builder setGetMempoolEntryResponse(Rpc.GetMempoolEntryResponseMessage value) {
        copyOnWrite();
        instance.setGetMempoolEntryResponse(value);
        return this;
      }

      public KaspadResponse.Builder setGetMempoolEntryResponse(
          Rpc.GetMempoolEntryResponseMessage.Builder builderForValue) {
        copyOnWrite();
        instance.setGetMempoolEntryResponse(builderForValue.build());
        return this;
      }

      public KaspadResponse.Builder mergeGetMempoolEntryResponse(Rpc.GetMempoolEntryResponseMessage value) {
        copyOnWrite();
        instance.mergeGetMempoolEntryResponse(value);
        return this;
      }

      public KaspadResponse.Builder clearGetMempoolEntryResponse() {
        copyOnWrite();
        instance.clearGetMempoolEntryResponse();
        return this;
      }

      @Override

      public boolean hasGetConnectedPeerInfoResponse() {
        return instance.hasGetConnectedPeerInfoResponse();
      }

      @Override

      public Rpc.GetConnectedPeerInfoResponseMessage getGetConnectedPeerInfoResponse() {
        return instance.getGetConnectedPeerInfoResponse();
      }

      public KaspadResponse.Builder setGetConnectedPeerInfoResponse(Rpc.GetConnectedPeerInfoResponseMessage value) {
        copyOnWrite();
        instance.setGetConnectedPeerInfoResponse(value);
        return this;
      }

      public KaspadResponse.Builder setGetConnectedPeerInfoResponse(
          Rpc.GetConnectedPeerInfoResponseMessage.Builder builderForValue) {
        copyOnWrite();
        instance.setGetConnectedPeerInfoResponse(builderForValue.build());
        return this;
      }

      public KaspadResponse.Builder mergeGetConnectedPeerInfoResponse(Rpc.GetConnectedPeerInfoResponseMessage value) {
        copyOnWrite();
        instance.mergeGetConnectedPeerInfoResponse(value);
        return this;
      }

      public KaspadResponse.Builder clearGetConnectedPeerInfoResponse() {
        copyOnWrite();
        instance.clearGetConnectedPeerInfoResponse();
        return this;
      }

      @Override

      public boolean hasAddPeerResponse() {
        return instance.hasAddPeerResponse();
      }

      @Override

      public Rpc.AddPeerResponseMessage getAddPeerResponse() {
        return instance.getAddPeerResponse();
      }

      /**
       * The last setter on a message wins: only one payload member survives, whichever was set
       * most recently.
       */
      public KaspadResponse.Builder setAddPeerResponse(Rpc.AddPeerResponseMessage value) {
        copyOnWrite();
        instance.setAddPeerResponse(value);
        return this;
      }

      /**
       * The value is built once at call time. The builder passed in stays owned by the caller.
       */
      public KaspadResponse.Builder setAddPeerResponse(
          Rpc.AddPeerResponseMessage.Builder builderForValue) {
        copyOnWrite();
        instance.setAddPeerResponse(builderForValue.build());
        return this;
      }

            /**
             * Merges value into the submessage already held in this field instead of replacing it.
             * Fields set in value win, and with nothing held yet the result equals value. Returns
             * this so calls can be chained.
             */
            public Builder mergeAddPeerResponse(Rpc.AddPeerResponseMessage value) {
                // copyOnWrite must come before any change to instance. Once build() has handed
                // instance out as a message, the builder switches to a fresh copy, so a message
                // already built never changes under whoever holds it. Without this call, the merge
                // would alter an earlier build() result.
                copyOnWrite();
                instance.mergeAddPeerResponse(value);
                return this;
            }

            /**
             * Same copy-before-write rule as the merge above. It drops the AddPeer response so its
             * has-check turns false.
             */
            public Builder clearAddPeerResponse() {
                copyOnWrite();
                instance.clearAddPeerResponse();
                return this;
            }

            @Override
            public boolean hasSubmitTransactionResponse() {
                // Reads go straight to instance without copyOnWrite, since a read cannot disturb a
                // message that was already built.
                return instance.hasSubmitTransactionResponse();
            }
            @Override
            public Rpc.SubmitTransactionResponseMessage getSubmitTransactionResponse() {
                // When the field is unset this yields the type's default instance, not null. Use
                // hasSubmitTransactionResponse to tell "unset" from "set but empty".
                return instance.getSubmitTransactionResponse();
            }
            /**
             * Replaces whatever this field held, so nothing of the old value survives. Use the
             * merge variant to keep existing subfields.
             */
            public Builder setSubmitTransactionResponse(Rpc.SubmitTransactionResponseMessage value) {
                copyOnWrite();
                instance.setSubmitTransactionResponse(value);
                return this;
            }
            public Builder setSubmitTransactionResponse(Rpc.SubmitTransactionResponseMessage.Builder builderForValue) {
                copyOnWrite();
                // builderForValue.build() takes a snapshot at this point. Edits made to
                // builderForValue afterwards are not seen here; to pick them up, call set again.
                instance.setSubmitTransactionResponse(builderForValue.build());
                return this;
            }
            public Builder mergeSubmitTransactionResponse(Rpc.SubmitTransactionResponseMessage value) {
                copyOnWrite();
                instance.mergeSubmitTransactionResponse(value);
                return this;
            }
            /**
             * Afterwards hasSubmitTransactionResponse is false and the getter falls back to the
             * default instance. Clearing an unset field leaves the builder as it was.
             */
            public Builder clearSubmitTransactionResponse() {
                copyOnWrite();
                instance.clearSubmitTransactionResponse();
                return this;
            }

            /**
             * Every accessor group below follows the same shape: has and get only read instance,
             * while set, merge and clear call copyOnWrite first.
             */
            @Override
            public boolean hasNotifyVirtualChainChangedResponse() {
                return instance.hasNotifyVirtualChainChangedResponse();
            }
            @Override
            public Rpc.NotifyVirtualChainChangedResponseMessage getNotifyVirtualChainChangedResponse() {
                return instance.getNotifyVirtualChainChangedResponse();
            }
            public Builder setNotifyVirtualChainChangedResponse(Rpc.NotifyVirtualChainChangedResponseMessage value) {
                copyOnWrite();
                instance.setNotifyVirtualChainChangedResponse(value);
                return this;
            }
            /**
             * The nested builder is built at call time; later edits to it are not carried over.
             */
            public Builder setNotifyVirtualChainChangedResponse(Rpc.NotifyVirtualChainChangedResponseMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setNotifyVirtualChainChangedResponse(builderForValue.build());
                return this;
            }
            public Builder mergeNotifyVirtualChainChangedResponse(Rpc.NotifyVirtualChainChangedResponseMessage value) {
                copyOnWrite();
                instance.mergeNotifyVirtualChainChangedResponse(value);
                return this;
            }
            public Builder clearNotifyVirtualChainChangedResponse() {
                copyOnWrite();
                instance.clearNotifyVirtualChainChangedResponse();
                return this;
            }

            /**
             * The has-check reports presence separately from content, so a notification with all
             * default subfields still counts as set.
             */
            @Override
            public boolean hasVirtualChainChangedNotification() {
                return instance.hasVirtualChainChangedNotification();
            }
            @Override
            public Rpc.VirtualChainChangedNotificationMessage getVirtualChainChangedNotification() {
                return instance.getVirtualChainChangedNotification();
            }
            public Builder setVirtualChainChangedNotification(Rpc.VirtualChainChangedNotificationMessage value) {
                copyOnWrite();
                instance.setVirtualChainChangedNotification(value);
                return this;
            }
            public Builder setVirtualChainChangedNotification(Rpc.VirtualChainChangedNotificationMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setVirtualChainChangedNotification(builderForValue.build());
                return this;
            }
            /**
             * Merges into a notification already held; with none held it simply stores value.
             */
            public Builder mergeVirtualChainChangedNotification(Rpc.VirtualChainChangedNotificationMessage value) {
                copyOnWrite();
                instance.mergeVirtualChainChangedNotification(value);
                return this;
            }
            public Builder clearVirtualChainChangedNotification() {
                copyOnWrite();
                instance.clearVirtualChainChangedNotification();
                return this;
            }

            /**
             * Reads of the block response never copy, so calling them on a builder whose output is
             * shared costs nothing extra.
             */
            @Override
            public boolean hasGetBlockResponse() {
                return instance.hasGetBlockResponse();
            }
            @Override
            public Rpc.GetBlockResponseMessage getGetBlockResponse() {
                return instance.getGetBlockResponse();
            }
            public Builder setGetBlockResponse(Rpc.GetBlockResponseMessage value) {
                copyOnWrite();
                instance.setGetBlockResponse(value);
                return this;
            }
            /**
             * Passing a builder is shorthand for set(builderForValue.build()), with the same
             * snapshot timing.
             */
            public Builder setGetBlockResponse(Rpc.GetBlockResponseMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setGetBlockResponse(builderForValue.build());
                return this;
            }
            public Builder mergeGetBlockResponse(Rpc.GetBlockResponseMessage value) {
                copyOnWrite();
                instance.mergeGetBlockResponse(value);
                return this;
            }
            public Builder clearGetBlockResponse() {
                copyOnWrite();
                instance.clearGetBlockResponse();
                return this;
            }

            /**
             * Subnetwork response accessors follow the same delegate-to-instance pattern.
             */
            @Override
            public boolean hasGetSubnetworkResponse() {
                return instance.hasGetSubnetworkResponse();
            }
            @Override
            public Rpc.GetSubnetworkResponseMessage getGetSubnetworkResponse() {
                return instance.getGetSubnetworkResponse();
            }
            public Builder setGetSubnetworkResponse(Rpc.GetSubnetworkResponseMessage value) {
                copyOnWrite();
                instance.setGetSubnetworkResponse(value);
                return this;
            }
            public Builder setGetSubnetworkResponse(Rpc.GetSubnetworkResponseMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setGetSubnetworkResponse(builderForValue.build());
                return this;
            }
            public Builder mergeGetSubnetworkResponse(Rpc.GetSubnetworkResponseMessage value) {
                copyOnWrite();
                instance.mergeGetSubnetworkResponse(value);
                return this;
            }
            /**
             * Leaves the other fields of the builder untouched.
             */
            public Builder clearGetSubnetworkResponse() {
                copyOnWrite();
                instance.clearGetSubnetworkResponse();
                return this;
            }

            /**
             * Virtual chain response accessors: getters read, mutators copy first and then
             * delegate.
             */
            @Override
            public boolean hasGetVirtualChainFromBlockResponse() {
                return instance.hasGetVirtualChainFromBlockResponse();
            }
            @Override
            public Rpc.GetVirtualChainFromBlockResponseMessage getGetVirtualChainFromBlockResponse() {
                return instance.getGetVirtualChainFromBlockResponse();
            }
            public Builder setGetVirtualChainFromBlockResponse(Rpc.GetVirtualChainFromBlockResponseMessage value) {
                copyOnWrite();
                instance.setGetVirtualChainFromBlockResponse(value);
                return this;
            }
            public Builder setGetVirtualChainFromBlockResponse(Rpc.GetVirtualChainFromBlockResponseMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setGetVirtualChainFromBlockResponse(builderForValue.build());
                return this;
            }
            /**
             * Merge keeps fields of the held response that value leaves at their defaults.
             */
            public Builder mergeGetVirtualChainFromBlockResponse(Rpc.GetVirtualChainFromBlockResponseMessage value) {
                copyOnWrite();
                instance.mergeGetVirtualChainFromBlockResponse(value);
                return this;
            }
            public Builder clearGetVirtualChainFromBlockResponse() {
                copyOnWrite();
                instance.clearGetVirtualChainFromBlockResponse();
                return this;
            }

            /**
             * Blocks response: same presence and copy rules as the single-block response above.
             */
            @Override
            public boolean hasGetBlocksResponse() {
                return instance.hasGetBlocksResponse();
            }
            @Override
            public Rpc.GetBlocksResponseMessage getGetBlocksResponse() {
                return instance.getGetBlocksResponse();
            }
            public Builder setGetBlocksResponse(Rpc.GetBlocksResponseMessage value) {
                copyOnWrite();
                instance.setGetBlocksResponse(value);
                return this;
            }
            public Builder setGetBlocksResponse(Rpc.GetBlocksResponseMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setGetBlocksResponse(builderForValue.build());
                return this;
            }
            public Builder mergeGetBlocksResponse(Rpc.GetBlocksResponseMessage value) {
                copyOnWrite();
                instance.mergeGetBlocksResponse(value);
                return this;
            }
            public Builder clearGetBlocksResponse() {
                copyOnWrite();
                instance.clearGetBlocksResponse();
                return this;
            }

            /**
             * Block count response: get returns the default instance when unset, so check has
             * first if presence matters.
             */
            @Override
            public boolean hasGetBlockCountResponse() {
                return instance.hasGetBlockCountResponse();
            }
            @Override
            public Rpc.GetBlockCountResponseMessage getGetBlockCountResponse() {
                return instance.getGetBlockCountResponse();
            }
            public Builder setGetBlockCountResponse(Rpc.GetBlockCountResponseMessage value) {
                copyOnWrite();
                instance.setGetBlockCountResponse(value);
                return this;
            }
            public Builder setGetBlockCountResponse(Rpc.GetBlockCountResponseMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setGetBlockCountResponse(builderForValue.build());
                return this;
            }
            public Builder mergeGetBlockCountResponse(Rpc.GetBlockCountResponseMessage value) {
                copyOnWrite();
                instance.mergeGetBlockCountResponse(value);
                return this;
            }
            public Builder clearGetBlockCountResponse() {
                copyOnWrite();
                instance.clearGetBlockCountResponse();
                return this;
            }

            /**
             * DAG info response accessors follow the same pattern; every mutator returns this for
             * chaining.
             */
            @Override
            public boolean hasGetBlockDagInfoResponse() {
                return instance.hasGetBlockDagInfoResponse();
            }
            @Override
            public Rpc.GetBlockDagInfoResponseMessage getGetBlockDagInfoResponse() {
                return instance.getGetBlockDagInfoResponse();
            }
            public Builder setGetBlockDagInfoResponse(Rpc.GetBlockDagInfoResponseMessage value) {
                copyOnWrite();
                instance.setGetBlockDagInfoResponse(value);
                return this;
            }
            public Builder setGetBlockDagInfoResponse(Rpc.GetBlockDagInfoResponseMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setGetBlockDagInfoResponse(builderForValue.build());
                return this;
            }
            public Builder mergeGetBlockDagInfoResponse(Rpc.GetBlockDagInfoResponseMessage value) {
                copyOnWrite();
                instance.mergeGetBlockDagInfoResponse(value);
                return this;
            }
            public Builder clearGetBlockDagInfoResponse() {
                copyOnWrite();
                instance.clearGetBlockDagInfoResponse();
                return this;
            }

            /**
             * Finality conflict resolution response: set replaces and merge combines, both after
             * copyOnWrite.
             */
            @Override
            public boolean hasResolveFinalityConflictResponse() {
                return instance.hasResolveFinalityConflictResponse();
            }
            @Override
            public Rpc.ResolveFinalityConflictResponseMessage getResolveFinalityConflictResponse() {
                return instance.getResolveFinalityConflictResponse();
            }
            public Builder setResolveFinalityConflictResponse(Rpc.ResolveFinalityConflictResponseMessage value) {
                copyOnWrite();
                instance.setResolveFinalityConflictResponse(value);
                return this;
            }
            public Builder setResolveFinalityConflictResponse(Rpc.ResolveFinalityConflictResponseMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setResolveFinalityConflictResponse(builderForValue.build());
                return this;
            }
            public Builder mergeResolveFinalityConflictResponse(Rpc.ResolveFinalityConflictResponseMessage value) {
                copyOnWrite();
                instance.mergeResolveFinalityConflictResponse(value);
                return this;
            }
            public Builder clearResolveFinalityConflictResponse() {
                copyOnWrite();
                instance.clearResolveFinalityConflictResponse();
                return this;
            }

            /**
             * Finality conflict notify response accessors follow the same pattern.
             */
            @Override
            public boolean hasNotifyFinalityConflictResponse() {
                return instance.hasNotifyFinalityConflictResponse();
            }
            @Override
            public Rpc.NotifyFinalityConflictResponseMessage getNotifyFinalityConflictResponse() {
                return instance.getNotifyFinalityConflictResponse();
            }
            public Builder setNotifyFinalityConflictResponse(Rpc.NotifyFinalityConflictResponseMessage value) {
                copyOnWrite();
                instance.setNotifyFinalityConflictResponse(value);
                return this;
            }
            public Builder setNotifyFinalityConflictResponse(Rpc.NotifyFinalityConflictResponseMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setNotifyFinalityConflictResponse(builderForValue.build());
                return this;
            }
            public Builder mergeNotifyFinalityConflictResponse(Rpc.NotifyFinalityConflictResponseMessage value) {
                copyOnWrite();
                instance.mergeNotifyFinalityConflictResponse(value);
                return this;
            }
            public Builder clearNotifyFinalityConflictResponse() {
                copyOnWrite();
                instance.clearNotifyFinalityConflictResponse();
                return this;
            }

            /**
             * The conflict notification accessors keep the same rules.
             */
            @Override
            public boolean hasFinalityConflictNotification() {
                return instance.hasFinalityConflictNotification();
            }
            @Override
            public Rpc.FinalityConflictNotificationMessage getFinalityConflictNotification() {
                return instance.getFinalityConflictNotification();
            }
            public Builder setFinalityConflictNotification(Rpc.FinalityConflictNotificationMessage value) {
                copyOnWrite();
                instance.setFinalityConflictNotification(value);
                return this;
            }
            public Builder setFinalityConflictNotification(Rpc.FinalityConflictNotificationMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setFinalityConflictNotification(builderForValue.build());
                return this;
            }
            public Builder mergeFinalityConflictNotification(Rpc.FinalityConflictNotificationMessage value) {
                copyOnWrite();
                instance.mergeFinalityConflictNotification(value);
                return this;
            }
            public Builder clearFinalityConflictNotification() {
                copyOnWrite();
                instance.clearFinalityConflictNotification();
                return this;
            }

            /**
             * Resolved-notification accessors work the same way as the conflict notification
             * above.
             */
            @Override
            public boolean hasFinalityConflictResolvedNotification() {
                return instance.hasFinalityConflictResolvedNotification();
            }
            @Override
            public Rpc.FinalityConflictResolvedNotificationMessage getFinalityConflictResolvedNotification() {
                return instance.getFinalityConflictResolvedNotification();
            }
            public Builder setFinalityConflictResolvedNotification(Rpc.FinalityConflictResolvedNotificationMessage value) {
                copyOnWrite();
                instance.setFinalityConflictResolvedNotification(value);
                return this;
            }
            /**
             * The snapshot taken here is independent of builderForValue from then on.
             */
            public Builder setFinalityConflictResolvedNotification(Rpc.FinalityConflictResolvedNotificationMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setFinalityConflictResolvedNotification(builderForValue.build());
                return this;
            }
            public Builder mergeFinalityConflictResolvedNotification(Rpc.FinalityConflictResolvedNotificationMessage value) {
                copyOnWrite();
                instance.mergeFinalityConflictResolvedNotification(value);
                return this;
            }
            public Builder clearFinalityConflictResolvedNotification() {
                copyOnWrite();
                instance.clearFinalityConflictResolvedNotification();
                return this;
            }

            /**
             * Mempool entries response: reads never copy; every write copies first.
             */
            @Override
            public boolean hasGetMempoolEntriesResponse() {
                return instance.hasGetMempoolEntriesResponse();
            }
            @Override
            public Rpc.GetMempoolEntriesResponseMessage getGetMempoolEntriesResponse() {
                return instance.getGetMempoolEntriesResponse();
            }
            public Builder setGetMempoolEntriesResponse(Rpc.GetMempoolEntriesResponseMessage value) {
                copyOnWrite();
                instance.setGetMempoolEntriesResponse(value);
                return this;
            }
            public Builder setGetMempoolEntriesResponse(Rpc.GetMempoolEntriesResponseMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setGetMempoolEntriesResponse(builderForValue.build());
                return this;
            }
            public Builder mergeGetMempoolEntriesResponse(Rpc.GetMempoolEntriesResponseMessage value) {
                copyOnWrite();
                instance.mergeGetMempoolEntriesResponse(value);
                return this;
            }
            public Builder clearGetMempoolEntriesResponse() {
                copyOnWrite();
                instance.clearGetMempoolEntriesResponse();
                return this;
            }

            /**
             * Shutdown response accessors follow the same pattern.
             */
            @Override
            public boolean hasShutdownResponse() {
                return instance.hasShutdownResponse();
            }
            @Override
            public Rpc.ShutdownResponseMessage getShutdownResponse() {
                return instance.getShutdownResponse();
            }
            public Builder setShutdownResponse(Rpc.ShutdownResponseMessage value) {
                copyOnWrite();
                instance.setShutdownResponse(value);
                return this;
            }
            public Builder setShutdownResponse(Rpc.ShutdownResponseMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setShutdownResponse(builderForValue.build());
                return this;
            }
            public Builder mergeShutdownResponse(Rpc.ShutdownResponseMessage value) {
                copyOnWrite();
                instance.mergeShutdownResponse(value);
                return this;
            }
            public Builder clearShutdownResponse() {
                copyOnWrite();
                instance.clearShutdownResponse();
                return this;
            }

            /**
             * Headers response accessors follow the same pattern.
             */
            @Override
            public boolean hasGetHeadersResponse() {
                return instance.hasGetHeadersResponse();
            }
            @Override
            public Rpc.GetHeadersResponseMessage getGetHeadersResponse() {
                return instance.getGetHeadersResponse();
            }
            public Builder setGetHeadersResponse(Rpc.GetHeadersResponseMessage value) {
                copyOnWrite();
                instance.setGetHeadersResponse(value);
                return this;
            }
            public Builder setGetHeadersResponse(Rpc.GetHeadersResponseMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setGetHeadersResponse(builderForValue.build());
                return this;
            }
            public Builder mergeGetHeadersResponse(Rpc.GetHeadersResponseMessage value) {
                copyOnWrite();
                instance.mergeGetHeadersResponse(value);
                return this;
            }
            public Builder clearGetHeadersResponse() {
                copyOnWrite();
                instance.clearGetHeadersResponse();
                return this;
            }

            /**
             * UTXO notify response: has tells whether a response is set, even if that response is
             * empty.
             */
            @Override
            public boolean hasNotifyUtxosChangedResponse() {
                return instance.hasNotifyUtxosChangedResponse();
            }
            @Override
            public Rpc.NotifyUtxosChangedResponseMessage getNotifyUtxosChangedResponse() {
                return instance.getNotifyUtxosChangedResponse();
            }
            public Builder setNotifyUtxosChangedResponse(Rpc.NotifyUtxosChangedResponseMessage value) {
                copyOnWrite();
                instance.setNotifyUtxosChangedResponse(value);
                return this;
            }
            public Builder setNotifyUtxosChangedResponse(Rpc.NotifyUtxosChangedResponseMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setNotifyUtxosChangedResponse(builderForValue.build());
                return this;
            }
            public Builder mergeNotifyUtxosChangedResponse(Rpc.NotifyUtxosChangedResponseMessage value) {
                copyOnWrite();
                instance.mergeNotifyUtxosChangedResponse(value);
                return this;
            }
            public Builder clearNotifyUtxosChangedResponse() {
                copyOnWrite();
                instance.clearNotifyUtxosChangedResponse();
                return this;
            }

            /**
             * UTXO change notification: reads delegate to instance.
             */
            @Override
            public boolean hasUtxosChangedNotification() {
                return instance.hasUtxosChangedNotification();
            }
            @Override
            public Rpc.UtxosChangedNotificationMessage getUtxosChangedNotification() {
                return instance.getUtxosChangedNotification();
            }
            /**
             * Replaces the held notification after copyOnWrite, like the other setters.
             */
            public Builder setUtxosChangedNotification(Rpc.UtxosChangedNotificationMessage value) {
                copyOnWrite();
                instance.setUtxosChangedNotification(value);
                return this;
            }

            /**
             * builderForValue.build() runs at call time, so later edits to builderForValue do not
             * reach this response. The argument is evaluated after copyOnWrite(), so if build()
             * throws, the copy has been made but the field keeps its old value.
             */
            public Builder setUtxosChangedNotification(
                    Rpc.UtxosChangedNotificationMessage.Builder builderForValue) {
                // copyOnWrite() has to come before the write. Without it, a message already
                // returned by build() could share this instance and would see the change.
                copyOnWrite();
                instance.setUtxosChangedNotification(builderForValue.build());
                return this;
            }

            /**
             * Unlike the setters, this passes value to the message's own merge instead of
             * replacing the field outright. How the old and new contents combine is decided there,
             * not in the builder.
             */
            public Builder mergeUtxosChangedNotification(Rpc.UtxosChangedNotificationMessage value) {
                copyOnWrite();
                instance.mergeUtxosChangedNotification(value);
                return this;
            }

            /**
             * Removing a field is also a write, so clearing copies first just like set and merge
             * do.
             */
            public Builder clearUtxosChangedNotification() {
                copyOnWrite();
                instance.clearUtxosChangedNotification();
                return this;
            }

            /**
             * Read-only calls go straight to the instance without copyOnWrite(). A read therefore
             * never detaches the builder from a message it has already built, and reading
             * repeatedly costs no copies.
             */
            public boolean hasGetUtxosByAddressesResponse() {
                return instance.hasGetUtxosByAddressesResponse();
            }

            /**
             * Returns what the builder holds right now, including every earlier set, merge or
             * clear on this builder. For an unset message field, protobuf getters return the
             * type's default instance rather than null, so use the matching has method to tell
             * "unset" from "set to defaults".
             */
            public Rpc.GetUtxosByAddressesResponseMessage getGetUtxosByAddressesResponse() {
                return instance.getGetUtxosByAddressesResponse();
            }

            /**
             * Replaces whatever this field held before. Use the merge variant to combine with the
             * existing value instead.
             */
            public Builder setGetUtxosByAddressesResponse(Rpc.GetUtxosByAddressesResponseMessage value) {
                copyOnWrite();
                instance.setGetUtxosByAddressesResponse(value);
                return this;
            }

            /**
             * Same snapshot rule as the other builder-taking setters: the nested builder is built
             * once, here. Reusing it afterwards to build another response does not alter this one.
             */
            public Builder setGetUtxosByAddressesResponse(
                    Rpc.GetUtxosByAddressesResponseMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setGetUtxosByAddressesResponse(builderForValue.build());
                return this;
            }

            /**
             * Runs copyOnWrite() even when value would change nothing, so a merge always leaves
             * this builder on its own copy.
             */
            public Builder mergeGetUtxosByAddressesResponse(Rpc.GetUtxosByAddressesResponseMessage value) {
                copyOnWrite();
                instance.mergeGetUtxosByAddressesResponse(value);
                return this;
            }

            /**
             * After this call, hasGetUtxosByAddressesResponse() reports false and the getter falls
             * back to the default instance.
             */
            public Builder clearGetUtxosByAddressesResponse() {
                copyOnWrite();
                instance.clearGetUtxosByAddressesResponse();
                return this;
            }

            /**
             * Does not copy, so checking a field between build() calls leaves the built message
             * and this builder sharing state until the next mutator runs.
             */
            public boolean hasGetSinkBlueScoreResponse() {
                return instance.hasGetSinkBlueScoreResponse();
            }

            public Rpc.GetSinkBlueScoreResponseMessage getGetSinkBlueScoreResponse() {
                return instance.getGetSinkBlueScoreResponse();
            }

            /**
             * Every mutator returns this so calls can chain. Within one chain, a later call on the
             * same field overrides an earlier one, because each call rewrites the same instance in
             * order.
             */
            public Builder setGetSinkBlueScoreResponse(Rpc.GetSinkBlueScoreResponseMessage value) {
                copyOnWrite();
                instance.setGetSinkBlueScoreResponse(value);
                return this;
            }

            public Builder setGetSinkBlueScoreResponse(
                    Rpc.GetSinkBlueScoreResponseMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setGetSinkBlueScoreResponse(builderForValue.build());
                return this;
            }

            public Builder mergeGetSinkBlueScoreResponse(Rpc.GetSinkBlueScoreResponseMessage value) {
                copyOnWrite();
                instance.mergeGetSinkBlueScoreResponse(value);
                return this;
            }

            public Builder clearGetSinkBlueScoreResponse() {
                copyOnWrite();
                instance.clearGetSinkBlueScoreResponse();
                return this;
            }

            public boolean hasNotifySinkBlueScoreChangedResponse() {
                return instance.hasNotifySinkBlueScoreChangedResponse();
            }

            public Rpc.NotifySinkBlueScoreChangedResponseMessage getNotifySinkBlueScoreChangedResponse() {
                return instance.getNotifySinkBlueScoreChangedResponse();
            }

            /**
             * Like the other setters, this writes only to the builder's instance. Nothing outside
             * the builder sees the new value until build() is called again.
             */
            public Builder setNotifySinkBlueScoreChangedResponse(Rpc.NotifySinkBlueScoreChangedResponseMessage value) {
                copyOnWrite();
                instance.setNotifySinkBlueScoreChangedResponse(value);
                return this;
            }

            public Builder setNotifySinkBlueScoreChangedResponse(
                    Rpc.NotifySinkBlueScoreChangedResponseMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setNotifySinkBlueScoreChangedResponse(builderForValue.build());
                return this;
            }

            /**
             * Merge and set go through the same copyOnWrite() step, so mixing them on one builder
             * keeps the same copy rules.
             */
            public Builder mergeNotifySinkBlueScoreChangedResponse(Rpc.NotifySinkBlueScoreChangedResponseMessage value) {
                copyOnWrite();
                instance.mergeNotifySinkBlueScoreChangedResponse(value);
                return this;
            }

            public Builder clearNotifySinkBlueScoreChangedResponse() {
                copyOnWrite();
                instance.clearNotifySinkBlueScoreChangedResponse();
                return this;
            }

            public boolean hasSinkBlueScoreChangedNotification() {
                return instance.hasSinkBlueScoreChangedNotification();
            }

            public Rpc.SinkBlueScoreChangedNotificationMessage getSinkBlueScoreChangedNotification() {
                return instance.getSinkBlueScoreChangedNotification();
            }

            /**
             * If build() was called before this set, the earlier result keeps its old
             * notification. Only messages built afterwards carry the new one.
             */
            public Builder setSinkBlueScoreChangedNotification(Rpc.SinkBlueScoreChangedNotificationMessage value) {
                copyOnWrite();
                instance.setSinkBlueScoreChangedNotification(value);
                return this;
            }

            public Builder setSinkBlueScoreChangedNotification(
                    Rpc.SinkBlueScoreChangedNotificationMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setSinkBlueScoreChangedNotification(builderForValue.build());
                return this;
            }

            public Builder mergeSinkBlueScoreChangedNotification(Rpc.SinkBlueScoreChangedNotificationMessage value) {
                copyOnWrite();
                instance.mergeSinkBlueScoreChangedNotification(value);
                return this;
            }

            public Builder clearSinkBlueScoreChangedNotification() {
                copyOnWrite();
                instance.clearSinkBlueScoreChangedNotification();
                return this;
            }

            public boolean hasBanResponse() {
                return instance.hasBanResponse();
            }

            public Rpc.BanResponseMessage getBanResponse() {
                return instance.getBanResponse();
            }

            /**
             * Each overload pair differs only in how the value arrives, as a finished message or
             * as a builder that is built on the spot. Both end in the same instance setter.
             */
            public Builder setBanResponse(Rpc.BanResponseMessage value) {
                copyOnWrite();
                instance.setBanResponse(value);
                return this;
            }

            public Builder setBanResponse(
                    Rpc.BanResponseMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setBanResponse(builderForValue.build());
                return this;
            }

            public Builder mergeBanResponse(Rpc.BanResponseMessage value) {
                copyOnWrite();
                instance.mergeBanResponse(value);
                return this;
            }

            public Builder clearBanResponse() {
                copyOnWrite();
                instance.clearBanResponse();
                return this;
            }

            public boolean hasUnbanResponse() {
                return instance.hasUnbanResponse();
            }

            public Rpc.UnbanResponseMessage getUnbanResponse() {
                return instance.getUnbanResponse();
            }

            public Builder setUnbanResponse(Rpc.UnbanResponseMessage value) {
                copyOnWrite();
                instance.setUnbanResponse(value);
                return this;
            }

            public Builder setUnbanResponse(
                    Rpc.UnbanResponseMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setUnbanResponse(builderForValue.build());
                return this;
            }

            public Builder mergeUnbanResponse(Rpc.UnbanResponseMessage value) {
                copyOnWrite();
                instance.mergeUnbanResponse(value);
                return this;
            }

            public Builder clearUnbanResponse() {
                copyOnWrite();
                instance.clearUnbanResponse();
                return this;
            }

            public boolean hasGetInfoResponse() {
                return instance.hasGetInfoResponse();
            }

            public Rpc.GetInfoResponseMessage getGetInfoResponse() {
                return instance.getGetInfoResponse();
            }

            public Builder setGetInfoResponse(Rpc.GetInfoResponseMessage value) {
                copyOnWrite();
                instance.setGetInfoResponse(value);
                return this;
            }

            public Builder setGetInfoResponse(
                    Rpc.GetInfoResponseMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setGetInfoResponse(builderForValue.build());
                return this;
            }

            public Builder mergeGetInfoResponse(Rpc.GetInfoResponseMessage value) {
                copyOnWrite();
                instance.mergeGetInfoResponse(value);
                return this;
            }

            public Builder clearGetInfoResponse() {
                copyOnWrite();
                instance.clearGetInfoResponse();
                return this;
            }

            /**
             * The has and get pair for a field reads the same instance, so both reflect the same
             * builder state when called without a mutator in between.
             */
            public boolean hasStopNotifyingUtxosChangedResponse() {
                return instance.hasStopNotifyingUtxosChangedResponse();
            }

            public Rpc.StopNotifyingUtxosChangedResponseMessage getStopNotifyingUtxosChangedResponse() {
                return instance.getStopNotifyingUtxosChangedResponse();
            }

            public Builder setStopNotifyingUtxosChangedResponse(Rpc.StopNotifyingUtxosChangedResponseMessage value) {
                copyOnWrite();
                instance.setStopNotifyingUtxosChangedResponse(value);
                return this;
            }

            public Builder setStopNotifyingUtxosChangedResponse(
                    Rpc.StopNotifyingUtxosChangedResponseMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setStopNotifyingUtxosChangedResponse(builderForValue.build());
                return this;
            }

            public Builder mergeStopNotifyingUtxosChangedResponse(Rpc.StopNotifyingUtxosChangedResponseMessage value) {
                copyOnWrite();
                instance.mergeStopNotifyingUtxosChangedResponse(value);
                return this;
            }

            public Builder clearStopNotifyingUtxosChangedResponse() {
                copyOnWrite();
                instance.clearStopNotifyingUtxosChangedResponse();
                return this;
            }

            public boolean hasNotifyPruningPointUtxoSetOverrideResponse() {
                return instance.hasNotifyPruningPointUtxoSetOverrideResponse();
            }

            public Rpc.NotifyPruningPointUtxoSetOverrideResponseMessage getNotifyPruningPointUtxoSetOverrideResponse() {
                return instance.getNotifyPruningPointUtxoSetOverrideResponse();
            }

            public Builder setNotifyPruningPointUtxoSetOverrideResponse(Rpc.NotifyPruningPointUtxoSetOverrideResponseMessage value) {
                copyOnWrite();
                instance.setNotifyPruningPointUtxoSetOverrideResponse(value);
                return this;
            }

            public Builder setNotifyPruningPointUtxoSetOverrideResponse(
                    Rpc.NotifyPruningPointUtxoSetOverrideResponseMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setNotifyPruningPointUtxoSetOverrideResponse(builderForValue.build());
                return this;
            }

            public Builder mergeNotifyPruningPointUtxoSetOverrideResponse(Rpc.NotifyPruningPointUtxoSetOverrideResponseMessage value) {
                copyOnWrite();
                instance.mergeNotifyPruningPointUtxoSetOverrideResponse(value);
                return this;
            }

            public Builder clearNotifyPruningPointUtxoSetOverrideResponse() {
                copyOnWrite();
                instance.clearNotifyPruningPointUtxoSetOverrideResponse();
                return this;
            }

            public boolean hasPruningPointUtxoSetOverrideNotification() {
                return instance.hasPruningPointUtxoSetOverrideNotification();
            }

            public Rpc.PruningPointUtxoSetOverrideNotificationMessage getPruningPointUtxoSetOverrideNotification() {
                return instance.getPruningPointUtxoSetOverrideNotification();
            }

            public Builder setPruningPointUtxoSetOverrideNotification(Rpc.PruningPointUtxoSetOverrideNotificationMessage value) {
                copyOnWrite();
                instance.setPruningPointUtxoSetOverrideNotification(value);
                return this;
            }

            public Builder setPruningPointUtxoSetOverrideNotification(
                    Rpc.PruningPointUtxoSetOverrideNotificationMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setPruningPointUtxoSetOverrideNotification(builderForValue.build());
                return this;
            }

            public Builder mergePruningPointUtxoSetOverrideNotification(Rpc.PruningPointUtxoSetOverrideNotificationMessage value) {
                copyOnWrite();
                instance.mergePruningPointUtxoSetOverrideNotification(value);
                return this;
            }

            public Builder clearPruningPointUtxoSetOverrideNotification() {
                copyOnWrite();
                instance.clearPruningPointUtxoSetOverrideNotification();
                return this;
            }

            public boolean hasStopNotifyingPruningPointUtxoSetOverrideResponse() {
                return instance.hasStopNotifyingPruningPointUtxoSetOverrideResponse();
            }

            public Rpc.StopNotifyingPruningPointUtxoSetOverrideResponseMessage getStopNotifyingPruningPointUtxoSetOverrideResponse() {
                return instance.getStopNotifyingPruningPointUtxoSetOverrideResponse();
            }

            public Builder setStopNotifyingPruningPointUtxoSetOverrideResponse(Rpc.StopNotifyingPruningPointUtxoSetOverrideResponseMessage value) {
                copyOnWrite();
                instance.setStopNotifyingPruningPointUtxoSetOverrideResponse(value);
                return this;
            }

            public Builder setStopNotifyingPruningPointUtxoSetOverrideResponse(
                    Rpc.StopNotifyingPruningPointUtxoSetOverrideResponseMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setStopNotifyingPruningPointUtxoSetOverrideResponse(builderForValue.build());
                return this;
            }

            public Builder mergeStopNotifyingPruningPointUtxoSetOverrideResponse(Rpc.StopNotifyingPruningPointUtxoSetOverrideResponseMessage value) {
                copyOnWrite();
                instance.mergeStopNotifyingPruningPointUtxoSetOverrideResponse(value);
                return this;
            }

            public Builder clearStopNotifyingPruningPointUtxoSetOverrideResponse() {
                copyOnWrite();
                instance.clearStopNotifyingPruningPointUtxoSetOverrideResponse();
                return this;
            }

            public boolean hasEstimateNetworkHashesPerSecondResponse() {
                return instance.hasEstimateNetworkHashesPerSecondResponse();
            }

            public Rpc.EstimateNetworkHashesPerSecondResponseMessage getEstimateNetworkHashesPerSecondResponse() {
                return instance.getEstimateNetworkHashesPerSecondResponse();
            }

            /**
             * Setting a field from a freshly built value still copies first, because the builder
             * may be sharing its instance with an earlier build() result.
             */
            public Builder setEstimateNetworkHashesPerSecondResponse(Rpc.EstimateNetworkHashesPerSecondResponseMessage value) {
                copyOnWrite();
                instance.setEstimateNetworkHashesPerSecondResponse(value);
                return this;
            }

            public Builder setEstimateNetworkHashesPerSecondResponse(
                    Rpc.EstimateNetworkHashesPerSecondResponseMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setEstimateNetworkHashesPerSecondResponse(builderForValue.build());
                return this;
            }

            public Builder mergeEstimateNetworkHashesPerSecondResponse(Rpc.EstimateNetworkHashesPerSecondResponseMessage value) {
                copyOnWrite();
                instance.mergeEstimateNetworkHashesPerSecondResponse(value);
                return this;
            }

            public Builder clearEstimateNetworkHashesPerSecondResponse() {
                copyOnWrite();
                instance.clearEstimateNetworkHashesPerSecondResponse();
                return this;
            }

            public boolean hasNotifyVirtualDaaScoreChangedResponse() {
                return instance.hasNotifyVirtualDaaScoreChangedResponse();
            }

            public Rpc.NotifyVirtualDaaScoreChangedResponseMessage getNotifyVirtualDaaScoreChangedResponse() {
                return instance.getNotifyVirtualDaaScoreChangedResponse();
            }

            public Builder setNotifyVirtualDaaScoreChangedResponse(Rpc.NotifyVirtualDaaScoreChangedResponseMessage value) {
                copyOnWrite();
                instance.setNotifyVirtualDaaScoreChangedResponse(value);
                return this;
            }

            public Builder setNotifyVirtualDaaScoreChangedResponse(
                    Rpc.NotifyVirtualDaaScoreChangedResponseMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setNotifyVirtualDaaScoreChangedResponse(builderForValue.build());
                return this;
            }

            public Builder mergeNotifyVirtualDaaScoreChangedResponse(Rpc.NotifyVirtualDaaScoreChangedResponseMessage value) {
                copyOnWrite();
                instance.mergeNotifyVirtualDaaScoreChangedResponse(value);
                return this;
            }

            public Builder clearNotifyVirtualDaaScoreChangedResponse() {
                copyOnWrite();
                instance.clearNotifyVirtualDaaScoreChangedResponse();
                return this;
            }

            public boolean hasVirtualDaaScoreChangedNotification() {
                return instance.hasVirtualDaaScoreChangedNotification();
            }

            public Rpc.VirtualDaaScoreChangedNotificationMessage getVirtualDaaScoreChangedNotification() {
                return instance.getVirtualDaaScoreChangedNotification();
            }

            public Builder setVirtualDaaScoreChangedNotification(Rpc.VirtualDaaScoreChangedNotificationMessage value) {
                copyOnWrite();
                instance.setVirtualDaaScoreChangedNotification(value);
                return this;
            }

            public Builder setVirtualDaaScoreChangedNotification(
                    Rpc.VirtualDaaScoreChangedNotificationMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setVirtualDaaScoreChangedNotification(builderForValue.build());
                return this;
            }

            public Builder mergeVirtualDaaScoreChangedNotification(Rpc.VirtualDaaScoreChangedNotificationMessage value) {
                copyOnWrite();
                instance.mergeVirtualDaaScoreChangedNotification(value);
                return this;
            }

            public Builder clearVirtualDaaScoreChangedNotification() {
                copyOnWrite();
                instance.clearVirtualDaaScoreChangedNotification();
                return this;
            }

            public boolean hasGetBalanceByAddressResponse() {
                return instance.hasGetBalanceByAddressResponse();
            }

            public Rpc.GetBalanceByAddressResponseMessage getGetBalanceByAddressResponse() {
                return instance.getGetBalanceByAddressResponse();
            }

            public Builder setGetBalanceByAddressResponse(Rpc.GetBalanceByAddressResponseMessage value) {
                copyOnWrite();
                instance.setGetBalanceByAddressResponse(value);
                return this;
            }

            public Builder setGetBalanceByAddressResponse(
                    Rpc.GetBalanceByAddressResponseMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setGetBalanceByAddressResponse(builderForValue.build());
                return this;
            }

            public Builder mergeGetBalanceByAddressResponse(Rpc.GetBalanceByAddressResponseMessage value) {
                copyOnWrite();
                instance.mergeGetBalanceByAddressResponse(value);
                return this;
            }

            public Builder clearGetBalanceByAddressResponse() {
                copyOnWrite();
                instance.clearGetBalanceByAddressResponse();
                return this;
            }

            public boolean hasGetBalancesByAddressesResponse() {
                return instance.hasGetBalancesByAddressesResponse();
            }

            public Rpc.GetBalancesByAddressesResponseMessage getGetBalancesByAddressesResponse() {
                return instance.getGetBalancesByAddressesResponse();
            }

            /**
             * Follows the same copy-then-forward order as every other mutator in this builder.
             * Dropping copyOnWrite() here would let earlier built responses change.
             */
            public Builder setGetBalancesByAddressesResponse(Rpc.GetBalancesByAddressesResponseMessage value) {
                copyOnWrite();
                instance.setGetBalancesByAddressesResponse(value);
                return this;
            }

          /**
           * builderForValue is built at the time of the call. Later edits to that builder do not
           * reach this response, so build it again and set it again to pick them up.
           */
          public Builder setGetBalancesByAddressesResponse(Rpc.GetBalancesByAddressesResponseMessage.Builder builderForValue) {
            // Every write in this Builder calls copyOnWrite first. An instance already returned by
            // build() may still be shared, and this call swaps in a private copy so that earlier
            // message stays unchanged.
            copyOnWrite();
            instance.setGetBalancesByAddressesResponse(builderForValue.build());
            return this;
          }
          /**
           * Merges value into the GetBalancesByAddressesResponse already held, using protobuf
           * merge rules. Scalar fields set in value overwrite, repeated fields append, and an
           * absent field takes value as it is.
           */
          public Builder mergeGetBalancesByAddressesResponse(Rpc.GetBalancesByAddressesResponseMessage value) {
            copyOnWrite();
            instance.mergeGetBalancesByAddressesResponse(value);
            return this;
          }
          /**
           * Leaves the field absent. A message built before this call keeps its value because
           * copyOnWrite ran first.
           */
          public Builder clearGetBalancesByAddressesResponse() {  copyOnWrite();
            instance.clearGetBalancesByAddressesResponse();
            return this;
          }

          /**
           * Reads go straight to the instance without copyOnWrite. Reading never changes it, so no
           * private copy is needed.
           */
          @java.lang.Override
          public boolean hasNotifyNewBlockTemplateResponse() {
            return instance.hasNotifyNewBlockTemplateResponse();
          }
          /**
           * Check hasNotifyNewBlockTemplateResponse before relying on this getter. Protobuf
           * getters return a default message for an absent field, so an empty result alone does
           * not show whether the field was set.
           */
          @java.lang.Override
          public Rpc.NotifyNewBlockTemplateResponseMessage getNotifyNewBlockTemplateResponse() {
            return instance.getNotifyNewBlockTemplateResponse();
          }
          /**
           * Replaces any NotifyNewBlockTemplateResponse already held instead of combining with it.
           * Use mergeNotifyNewBlockTemplateResponse to keep fields the new value leaves unset.
           */
          public Builder setNotifyNewBlockTemplateResponse(Rpc.NotifyNewBlockTemplateResponseMessage value) {
            copyOnWrite();
            instance.setNotifyNewBlockTemplateResponse(value);
            return this;
          }
          /**
           * Takes a snapshot of builderForValue by building it now. The builder can be reused
           * afterwards without changing this response.
           */
          public Builder setNotifyNewBlockTemplateResponse(
              Rpc.NotifyNewBlockTemplateResponseMessage.Builder builderForValue) {
            copyOnWrite();
            instance.setNotifyNewBlockTemplateResponse(builderForValue.build());
            return this;
          }
          /**
           * Combines value with the current NotifyNewBlockTemplateResponse field by field. If none
           * is held, the result equals value.
           */
          public Builder mergeNotifyNewBlockTemplateResponse(Rpc.NotifyNewBlockTemplateResponseMessage value) {
            copyOnWrite();
            instance.mergeNotifyNewBlockTemplateResponse(value);
            return this;
          }
          /**
           * After this call hasNotifyNewBlockTemplateResponse returns false.
           */
          public Builder clearNotifyNewBlockTemplateResponse() {  copyOnWrite();
            instance.clearNotifyNewBlockTemplateResponse();
            return this;
          }

          /**
           * NewBlockTemplateNotification accessors follow the same pattern: has and get read the
           * instance, and set, merge and clear copy it first.
           */
          @java.lang.Override
          public boolean hasNewBlockTemplateNotification() {
            return instance.hasNewBlockTemplateNotification();
          }
          @java.lang.Override
          public Rpc.NewBlockTemplateNotificationMessage getNewBlockTemplateNotification() {
            return instance.getNewBlockTemplateNotification();
          }
          /**
           * Overwrites the held notification as a whole. Nothing from the previous value survives.
           */
          public Builder setNewBlockTemplateNotification(Rpc.NewBlockTemplateNotificationMessage value) {
            copyOnWrite();
            instance.setNewBlockTemplateNotification(value);
            return this;
          }
          public Builder setNewBlockTemplateNotification(
              Rpc.NewBlockTemplateNotificationMessage.Builder builderForValue) {
            copyOnWrite();
            instance.setNewBlockTemplateNotification(builderForValue.build());
            return this;
          }
          /**
           * Merges field by field, so fields set earlier and absent from value are kept.
           */
          public Builder mergeNewBlockTemplateNotification(Rpc.NewBlockTemplateNotificationMessage value) {
            copyOnWrite();
            instance.mergeNewBlockTemplateNotification(value);
            return this;
          }
          public Builder clearNewBlockTemplateNotification() {  copyOnWrite();
            instance.clearNewBlockTemplateNotification();
            return this;
          }

          /**
           * GetMempoolEntriesByAddressesResponse accessors. has distinguishes an absent field from
           * an empty message.
           */
          @java.lang.Override
          public boolean hasGetMempoolEntriesByAddressesResponse() {
            return instance.hasGetMempoolEntriesByAddressesResponse();
          }
          @java.lang.Override
          public Rpc.GetMempoolEntriesByAddressesResponseMessage getGetMempoolEntriesByAddressesResponse() {
            return instance.getGetMempoolEntriesByAddressesResponse();
          }
          public Builder setGetMempoolEntriesByAddressesResponse(Rpc.GetMempoolEntriesByAddressesResponseMessage value) {
            copyOnWrite();
            instance.setGetMempoolEntriesByAddressesResponse(value);
            return this;
          }
          /**
           * Builds builderForValue here, so later changes to that builder are not seen by this
           * response.
           */
          public Builder setGetMempoolEntriesByAddressesResponse(
              Rpc.GetMempoolEntriesByAddressesResponseMessage.Builder builderForValue) {
            copyOnWrite();
            instance.setGetMempoolEntriesByAddressesResponse(builderForValue.build());
            return this;
          }
          public Builder mergeGetMempoolEntriesByAddressesResponse(Rpc.GetMempoolEntriesByAddressesResponseMessage value) {
            copyOnWrite();
            instance.mergeGetMempoolEntriesByAddressesResponse(value);
            return this;
          }
          public Builder clearGetMempoolEntriesByAddressesResponse() {  copyOnWrite();
            instance.clearGetMempoolEntriesByAddressesResponse();
            return this;
          }

          /**
           * The getter is declared before has in this group. The order has no effect because both
           * only read the instance.
           */
          @java.lang.Override
          public Rpc.GetConnectionsResponseMessage getGetConnectionsResponse() {
            return instance.getGetConnectionsResponse();
          }
          @java.lang.Override
          public boolean hasGetConnectionsResponse() {
            return instance.hasGetConnectionsResponse();
          }
          /**
           * Replaces the whole GetConnectionsResponse. Use mergeGetConnectionsResponse to fill in
           * fields on top of the one held.
           */
          public Builder setGetConnectionsResponse(Rpc.GetConnectionsResponseMessage value) {
            copyOnWrite();
            instance.setGetConnectionsResponse(value);
            return this;
            }
          public Builder setGetConnectionsResponse(
              Rpc.GetConnectionsResponseMessage.Builder builderForValue) {
            copyOnWrite();
            instance.setGetConnectionsResponse(builderForValue.build());
            return this;
          }
          public Builder mergeGetConnectionsResponse(Rpc.GetConnectionsResponseMessage value) {
            copyOnWrite();
            instance.mergeGetConnectionsResponse(value);
            return this;
          }
          public Builder clearGetConnectionsResponse() {  copyOnWrite();
            instance.clearGetConnectionsResponse();
            return this;
          }

          /**
           * GetSystemInfoResponse accessors. Writes copy the instance first, so earlier built
           * messages keep their value.
           */
          @java.lang.Override
          public boolean hasGetSystemInfoResponse() {
            return instance.hasGetSystemInfoResponse();
          }
          @java.lang.Override
          public Rpc.GetSystemInfoResponseMessage getGetSystemInfoResponse() {
            return instance.getGetSystemInfoResponse();
          }
          public Builder setGetSystemInfoResponse(Rpc.GetSystemInfoResponseMessage value) {
            copyOnWrite();
            instance.setGetSystemInfoResponse(value);
            return this;
            }
          public Builder setGetSystemInfoResponse(
              Rpc.GetSystemInfoResponseMessage.Builder builderForValue) {
            copyOnWrite();
            instance.setGetSystemInfoResponse(builderForValue.build());
            return this;
          }
          public Builder mergeGetSystemInfoResponse(Rpc.GetSystemInfoResponseMessage value) {
            copyOnWrite();
            instance.mergeGetSystemInfoResponse(value);
            return this;
          }
          public Builder clearGetSystemInfoResponse() {  copyOnWrite();
            instance.clearGetSystemInfoResponse();
            return this;
          }

          /**
           * GetFeeEstimateResponse accessors. This is a separate field from
           * GetFeeEstimateExperimentalResponse further down, and each is set and cleared
           * independently of the other.
           */
          @java.lang.Override
          public boolean hasGetFeeEstimateResponse() {
            return instance.hasGetFeeEstimateResponse();
          }
          @java.lang.Override
          public Rpc.GetFeeEstimateResponseMessage getGetFeeEstimateResponse() {
            return instance.getGetFeeEstimateResponse();
          }
          public Builder setGetFeeEstimateResponse(Rpc.GetFeeEstimateResponseMessage value) {
            copyOnWrite();
            instance.setGetFeeEstimateResponse(value);
            return this;
            }
          public Builder setGetFeeEstimateResponse(
              Rpc.GetFeeEstimateResponseMessage.Builder builderForValue) {
            copyOnWrite();
            instance.setGetFeeEstimateResponse(builderForValue.build());
            return this;
          }
          public Builder mergeGetFeeEstimateResponse(Rpc.GetFeeEstimateResponseMessage value) {
            copyOnWrite();
            instance.mergeGetFeeEstimateResponse(value);
            return this;
          }
          public Builder clearGetFeeEstimateResponse() {  copyOnWrite();
            instance.clearGetFeeEstimateResponse();
            return this;
          }

          /**
           * GetCoinSupplyResponse accessors use the same read-through and copy-before-write rules.
           */
          @java.lang.Override
          public boolean hasGetCoinSupplyResponse() {
            return instance.hasGetCoinSupplyResponse();
          }
          @java.lang.Override
          public Rpc.GetCoinSupplyResponseMessage getGetCoinSupplyResponse() {
            return instance.getGetCoinSupplyResponse();
          }
          public Builder setGetCoinSupplyResponse(Rpc.GetCoinSupplyResponseMessage value) {
            copyOnWrite();
            instance.setGetCoinSupplyResponse(value);
            return this;
            }
          public Builder setGetCoinSupplyResponse(
              Rpc.GetCoinSupplyResponseMessage.Builder builderForValue) {
            copyOnWrite();
            instance.setGetCoinSupplyResponse(builderForValue.build());
            return this;
          }
          public Builder mergeGetCoinSupplyResponse(Rpc.GetCoinSupplyResponseMessage value) {
            copyOnWrite();
            instance.mergeGetCoinSupplyResponse(value);
            return this;
          }
          public Builder clearGetCoinSupplyResponse() {  copyOnWrite();
            instance.clearGetCoinSupplyResponse();
            return this;
          }

          /**
           * PingResponse accessors. has is the only way to tell an unset ping response from an
           * empty one.
           */
          @java.lang.Override
          public boolean hasPingResponse() {
            return instance.hasPingResponse();
          }
          @java.lang.Override
          public Rpc.PingResponseMessage getPingResponse() {
            return instance.getPingResponse();
          }
          public Builder setPingResponse(Rpc.PingResponseMessage value) {
            copyOnWrite();
            instance.setPingResponse(value);
            return this;
          }
          public Builder setPingResponse(
              Rpc.PingResponseMessage.Builder builderForValue) {
            copyOnWrite();
            instance.setPingResponse(builderForValue.build());
            return this;
          }
          public Builder mergePingResponse(Rpc.PingResponseMessage value) {
            copyOnWrite();
            instance.mergePingResponse(value);
            return this;
          }
          public Builder clearPingResponse() {  copyOnWrite();
            instance.clearPingResponse();
            return this;
          }

          /**
           * GetMetricsResponse accessors. merge combines with any value already present instead of
           * replacing it.
           */
          @java.lang.Override
          public boolean hasGetMetricsResponse() {
            return instance.hasGetMetricsResponse();
          }
          @java.lang.Override
          public Rpc.GetMetricsResponseMessage getGetMetricsResponse() {
            return instance.getGetMetricsResponse();
          }
          public Builder setGetMetricsResponse(Rpc.GetMetricsResponseMessage value) {
            copyOnWrite();
            instance.setGetMetricsResponse(value);
            return this;
          }
          public Builder setGetMetricsResponse(
              Rpc.GetMetricsResponseMessage.Builder builderForValue) {
            copyOnWrite();
            instance.setGetMetricsResponse(builderForValue.build());
            return this;
          }
          public Builder mergeGetMetricsResponse(Rpc.GetMetricsResponseMessage value) {
            copyOnWrite();
            instance.mergeGetMetricsResponse(value);
            return this;
          }
          public Builder clearGetMetricsResponse() {  copyOnWrite();
            instance.clearGetMetricsResponse();
            return this;
          }

          /**
           * GetServerInfoResponse accessors. The builder-taking setter snapshots its argument when
           * called.
           */
          @java.lang.Override
          public boolean hasGetServerInfoResponse() {
            return instance.hasGetServerInfoResponse();
          }
          @java.lang.Override
          public Rpc.GetServerInfoResponseMessage getGetServerInfoResponse() {
            return instance.getGetServerInfoResponse();
          }
          public Builder setGetServerInfoResponse(Rpc.GetServerInfoResponseMessage value) {
            copyOnWrite();
            instance.setGetServerInfoResponse(value);
            return this;
          }
          public Builder setGetServerInfoResponse(
              Rpc.GetServerInfoResponseMessage.Builder builderForValue) {
            copyOnWrite();
            instance.setGetServerInfoResponse(builderForValue.build());
            return this;
          }
          public Builder mergeGetServerInfoResponse(Rpc.GetServerInfoResponseMessage value) {
            copyOnWrite();
            instance.mergeGetServerInfoResponse(value);
            return this;
          }
          public Builder clearGetServerInfoResponse() {  copyOnWrite();
            instance.clearGetServerInfoResponse();
            return this;
          }

          /**
           * GetSyncStatusResponse accessors use the same rules: reads need no copy and writes call
           * copyOnWrite first.
           */
          @java.lang.Override
          public boolean hasGetSyncStatusResponse() {
            return instance.hasGetSyncStatusResponse();
          }
          @java.lang.Override
          public Rpc.GetSyncStatusResponseMessage getGetSyncStatusResponse() {
            return instance.getGetSyncStatusResponse();
          }
          public Builder setGetSyncStatusResponse(Rpc.GetSyncStatusResponseMessage value) {
            copyOnWrite();
            instance.setGetSyncStatusResponse(value);
            return this;
          }
          public Builder setGetSyncStatusResponse(
              Rpc.GetSyncStatusResponseMessage.Builder builderForValue) {
            copyOnWrite();
            instance.setGetSyncStatusResponse(builderForValue.build());
            return this;
          }
          public Builder mergeGetSyncStatusResponse(Rpc.GetSyncStatusResponseMessage value) {
            copyOnWrite();
            instance.mergeGetSyncStatusResponse(value);
            return this;
          }
          public Builder clearGetSyncStatusResponse() {  copyOnWrite();
            instance.clearGetSyncStatusResponse();
            return this;
          }

          /**
           * GetDaaScoreTimestampEstimateResponse accessors. Clear leaves has returning false.
           */
          @java.lang.Override
          public boolean hasGetDaaScoreTimestampEstimateResponse() {
            return instance.hasGetDaaScoreTimestampEstimateResponse();
          }
          @java.lang.Override
          public Rpc.GetDaaScoreTimestampEstimateResponseMessage getGetDaaScoreTimestampEstimateResponse() {
            return instance.getGetDaaScoreTimestampEstimateResponse();
          }
          public Builder setGetDaaScoreTimestampEstimateResponse(Rpc.GetDaaScoreTimestampEstimateResponseMessage value) {
            copyOnWrite();
            instance.setGetDaaScoreTimestampEstimateResponse(value);
            return this;
          }
          public Builder setGetDaaScoreTimestampEstimateResponse(
              Rpc.GetDaaScoreTimestampEstimateResponseMessage.Builder builderForValue) {
            copyOnWrite();
            instance.setGetDaaScoreTimestampEstimateResponse(builderForValue.build());
            return this;
          }
          public Builder mergeGetDaaScoreTimestampEstimateResponse(Rpc.GetDaaScoreTimestampEstimateResponseMessage value) {
            copyOnWrite();
            instance.mergeGetDaaScoreTimestampEstimateResponse(value);
            return this;
          }
          public Builder clearGetDaaScoreTimestampEstimateResponse() {  copyOnWrite();
            instance.clearGetDaaScoreTimestampEstimateResponse();
            return this;
          }

          /**
           * SubmitTransactionReplacementResponse accessors. set replaces the value whole, while
           * merge keeps fields the new value leaves unset.
           */
          @java.lang.Override
          public boolean hasSubmitTransactionReplacementResponse() {
            return instance.hasSubmitTransactionReplacementResponse();
          }
          @java.lang.Override
          public Rpc.SubmitTransactionReplacementResponseMessage getSubmitTransactionReplacementResponse() {
            return instance.getSubmitTransactionReplacementResponse();
          }
          public Builder setSubmitTransactionReplacementResponse(Rpc.SubmitTransactionReplacementResponseMessage value) {
            copyOnWrite();
            instance.setSubmitTransactionReplacementResponse(value);
            return this;
          }
          public Builder setSubmitTransactionReplacementResponse(
              Rpc.SubmitTransactionReplacementResponseMessage.Builder builderForValue) {
            copyOnWrite();
            instance.setSubmitTransactionReplacementResponse(builderForValue.build());
            return this;
          }
          public Builder mergeSubmitTransactionReplacementResponse(Rpc.SubmitTransactionReplacementResponseMessage value) {
            copyOnWrite();
            instance.mergeSubmitTransactionReplacementResponse(value);
            return this;
          }
          public Builder clearSubmitTransactionReplacementResponse() {  copyOnWrite();
            instance.clearSubmitTransactionReplacementResponse();
            return this;
          }

          /**
           * GetFeeEstimateExperimentalResponse accessors. Each write here leaves
           * GetFeeEstimateResponse untouched.
           */
          @java.lang.Override
          public boolean hasGetFeeEstimateExperimentalResponse() {
            return instance.hasGetFeeEstimateExperimentalResponse();
          }
          @java.lang.Override
          public Rpc.GetFeeEstimateExperimentalResponseMessage getGetFeeEstimateExperimentalResponse() {
            return instance.getGetFeeEstimateExperimentalResponse();
          }
          public Builder setGetFeeEstimateExperimentalResponse(Rpc.GetFeeEstimateExperimentalResponseMessage value) {
            copyOnWrite();
            instance.setGetFeeEstimateExperimentalResponse(value);
            return this;
          }
          public Builder setGetFeeEstimateExperimentalResponse(
              Rpc.GetFeeEstimateExperimentalResponseMessage.Builder builderForValue) {
            copyOnWrite();
            instance.setGetFeeEstimateExperimentalResponse(builderForValue.build());
            return this;
          }
          public Builder mergeGetFeeEstimateExperimentalResponse(Rpc.GetFeeEstimateExperimentalResponseMessage value) {
            copyOnWrite();
            instance.mergeGetFeeEstimateExperimentalResponse(value);
            return this;
          }
          public Builder clearGetFeeEstimateExperimentalResponse() {  copyOnWrite();
            instance.clearGetFeeEstimateExperimentalResponse();
            return this;
          }

          /**
           * GetCurrentBlockColorResponse accessors use the same pattern as the groups above.
           */
          @java.lang.Override
          public boolean hasGetCurrentBlockColorResponse() {
            return instance.hasGetCurrentBlockColorResponse();
          }
          @java.lang.Override
          public Rpc.GetCurrentBlockColorResponseMessage getGetCurrentBlockColorResponse() {
            return instance.getGetCurrentBlockColorResponse();
          }
          public Builder setGetCurrentBlockColorResponse(Rpc.GetCurrentBlockColorResponseMessage value) {
            copyOnWrite();
            instance.setGetCurrentBlockColorResponse(value);
            return this;
          }
          public Builder setGetCurrentBlockColorResponse(
              Rpc.GetCurrentBlockColorResponseMessage.Builder builderForValue) {
            copyOnWrite();
            instance.setGetCurrentBlockColorResponse(builderForValue.build());
            return this;
          }
          public Builder mergeGetCurrentBlockColorResponse(Rpc.GetCurrentBlockColorResponseMessage value) {
            copyOnWrite();
            instance.mergeGetCurrentBlockColorResponse(value);
            return this;
          }
          public Builder clearGetCurrentBlockColorResponse() {  copyOnWrite();
            instance.clearGetCurrentBlockColorResponse();
            return this;
          }

          /**
           * GetUtxoReturnAddressResponse accessors. The getter returns a default message when the
           * field is absent, so check has first.
           */
          @java.lang.Override
          public boolean hasGetUtxoReturnAddressResponse() {
            return instance.hasGetUtxoReturnAddressResponse();
          }
          @java.lang.Override
          public Rpc.GetUtxoReturnAddressResponseMessage getGetUtxoReturnAddressResponse() {
            return instance.getGetUtxoReturnAddressResponse();
          }
          public Builder setGetUtxoReturnAddressResponse(Rpc.GetUtxoReturnAddressResponseMessage value) {
            copyOnWrite();
            instance.setGetUtxoReturnAddressResponse(value);
            return this;
          }
          public Builder setGetUtxoReturnAddressResponse(
              Rpc.GetUtxoReturnAddressResponseMessage.Builder builderForValue) {
            copyOnWrite();
            instance.setGetUtxoReturnAddressResponse(builderForValue.build());
            return this;
          }
          public Builder mergeGetUtxoReturnAddressResponse(Rpc.GetUtxoReturnAddressResponseMessage value) {
            copyOnWrite();
            instance.mergeGetUtxoReturnAddressResponse(value);
            return this;
          }
          public Builder clearGetUtxoReturnAddressResponse() {  copyOnWrite();
            instance.clearGetUtxoReturnAddressResponse();
            return this;
          }

          /**
           * GetVirtualChainFromBlockV2Response accessors. Only has, get and the value setter are
           * declared for this field in this Builder.
           */
          @java.lang.Override
          public boolean hasGetVirtualChainFromBlockV2Response() {
            return instance.hasGetVirtualChainFromBlockV2Response();
          }
          @java.lang.Override
          public Rpc.GetVirtualChainFromBlockV2ResponseMessage getGetVirtualChainFromBlockV2Response() {
            return instance.getGetVirtualChainFromBlockV2Response();
          }
          /**
           * Replaces any GetVirtualChainFromBlockV2Response held. copyOnWrite keeps a message
           * built before this call unchanged.
           */
          public Builder setGetVirtualChainFromBlockV2Response(Rpc.GetVirtualChainFromBlockV2ResponseMessage value) {
            copyOnWrite();
            instance.setGetVirtualChainFromBlockV2Response(value);
            return this;
          }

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

    // GetSinkRequestMessage getSinkRequest = 1012;
    private void mergeGetSinkRequest(Rpc.GetSinkRequestMessage value) {
      // Null is rejected before any field changes, so a failed merge leaves the current payload in
      // place.
      if (value == null) {
        throw new NullPointerException();
      }
      // The `!=` is a reference check against the shared default instance. When payload_ is that
      // instance, value is stored directly, because merging into an empty default would only
      // allocate a message equal to value.
      if (payloadCase_ == 1012 &&
          payload_ != Rpc.GetSinkRequestMessage.getDefaultInstance()) {
        // This branch runs when the same member is already set. Fields of value are merged over
        // the current message through a new builder, so the message object previously held is not
        // modified. Under protobuf merge rules, scalar fields set in value win and repeated fields
        // are appended. buildPartial skips the required-field check.
        payload_ = Rpc.GetSinkRequestMessage.newBuilder((Rpc.GetSinkRequestMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        // This branch runs when a different member, or none, was active. The old payload is
        // dropped, not merged. For example, with payloadCase_ at 1014, mergeGetSinkRequest stores
        // value as is and the mempool entry request is lost.
        payload_ = value;
      }
      // Written after payload_, so both fields agree again before the method returns.
      payloadCase_ = 1012;
    }

    private void clearGetSinkRequest() {
      // Guarded so that clearing a member that is not active does nothing. For example, with
      // payloadCase_ at 1025, clearGetSinkRequest leaves the block request untouched.
      if (payloadCase_ == 1012) {
        payloadCase_ = 0;
        // The null reference is never handed out, because every getter checks payloadCase_ before
        // reading payload_.
        payload_ = null;
      }
    }

    // GetMempoolEntryRequestMessage getMempoolEntryRequest = 1014;
    @Override
    public boolean hasGetMempoolEntryRequest() {
      // False whenever another member is active or none is set.
      return payloadCase_ == 1014;
    }

    @Override
    public Rpc.GetMempoolEntryRequestMessage getGetMempoolEntryRequest() {
      // The cast holds only because every writer that sets 1014 also stores a
      // GetMempoolEntryRequestMessage in payload_. A mismatch would surface here as a
      // ClassCastException.
      if (payloadCase_ == 1014) {
        return (Rpc.GetMempoolEntryRequestMessage) payload_;
      }
      // Never returns null. An inactive member reads as its default instance, so a caller that
      // skips hasGetMempoolEntryRequest sees empty field values rather than an exception.
      return Rpc.GetMempoolEntryRequestMessage.getDefaultInstance();
    }

    private void setGetMempoolEntryRequest(Rpc.GetMempoolEntryRequestMessage value) {
      // Null is rejected before either field is written, so a failed set keeps the previous
      // payload.
      if (value == null) {
        throw new NullPointerException();
      }
      // Replaces whichever member was active, with no merge. Setting 1014 while 1016 is active
      // drops the peer-info request.
      payload_ = value;
      payloadCase_ = 1014;
    }

    private void mergeGetMempoolEntryRequest(Rpc.GetMempoolEntryRequestMessage value) {
      if (value == null) {
        throw new NullPointerException();
      }
      // Merges into the current message only if this member is already set and is not the shared
      // default instance; otherwise value replaces the payload.
      if (payloadCase_ == 1014 &&
          payload_ != Rpc.GetMempoolEntryRequestMessage.getDefaultInstance()) {
        payload_ = Rpc.GetMempoolEntryRequestMessage.newBuilder((Rpc.GetMempoolEntryRequestMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1014;
    }

    private void clearGetMempoolEntryRequest() {
      // Does nothing unless 1014 is the active case.
      if (payloadCase_ == 1014) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    // GetConnectedPeerInfoRequestMessage getConnectedPeerInfoRequest = 1016;
    @Override
    public boolean hasGetConnectedPeerInfoRequest() {
      // Same pattern as the members above; only the message type and field number differ. Each
      // member needs a number distinct from every other here, or two members would share a case
      // and the getters would cast to the wrong type.
      return payloadCase_ == 1016;
    }

    @Override
    public Rpc.GetConnectedPeerInfoRequestMessage getGetConnectedPeerInfoRequest() {
      if (payloadCase_ == 1016) {
        return (Rpc.GetConnectedPeerInfoRequestMessage) payload_;
      }
      return Rpc.GetConnectedPeerInfoRequestMessage.getDefaultInstance();
    }

    private void setGetConnectedPeerInfoRequest(Rpc.GetConnectedPeerInfoRequestMessage value) {
      if (value == null) {
        throw new NullPointerException();
      }
      // Overwrites any active member outright; use the merge method to combine with an existing
      // peer-info request.
      payload_ = value;
      payloadCase_ = 1016;
    }

    private void mergeGetConnectedPeerInfoRequest(Rpc.GetConnectedPeerInfoRequestMessage value) {
      if (value == null) {
        throw new NullPointerException();
      }
      if (payloadCase_ == 1016 &&
          payload_ != Rpc.GetConnectedPeerInfoRequestMessage.getDefaultInstance()) {
        payload_ = Rpc.GetConnectedPeerInfoRequestMessage.newBuilder((Rpc.GetConnectedPeerInfoRequestMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1016;
    }

    private void clearGetConnectedPeerInfoRequest() {
      if (payloadCase_ == 1016) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    // AddPeerRequestMessage addPeerRequest = 1018;
    @Override
    public boolean hasAddPeerRequest() {
      return payloadCase_ == 1018;
    }

    @Override
    public Rpc.AddPeerRequestMessage getAddPeerRequest() {
      if (payloadCase_ == 1018) {
        return (Rpc.AddPeerRequestMessage) payload_;
      }
      return Rpc.AddPeerRequestMessage.getDefaultInstance();
    }

    private void setAddPeerRequest(Rpc.AddPeerRequestMessage value) {
      if (value == null) {
        throw new NullPointerException();
      }
      payload_ = value;
      payloadCase_ = 1018;
    }

    private void mergeAddPeerRequest(Rpc.AddPeerRequestMessage value) {
      if (value == null) {
        throw new NullPointerException();
      }
      if (payloadCase_ == 1018 &&
          payload_ != Rpc.AddPeerRequestMessage.getDefaultInstance()) {
        payload_ = Rpc.AddPeerRequestMessage.newBuilder((Rpc.AddPeerRequestMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1018;
    }

    private void clearAddPeerRequest() {
      if (payloadCase_ == 1018) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    // SubmitTransactionRequestMessage submitTransactionRequest = 1020;
    @Override
    public boolean hasSubmitTransactionRequest() {
      return payloadCase_ == 1020;
    }

    @Override
    public Rpc.SubmitTransactionRequestMessage getSubmitTransactionRequest() {
      if (payloadCase_ == 1020) {
        return (Rpc.SubmitTransactionRequestMessage) payload_;
      }
      return Rpc.SubmitTransactionRequestMessage.getDefaultInstance();
    }

    private void setSubmitTransactionRequest(Rpc.SubmitTransactionRequestMessage value) {
      if (value == null) {
        throw new NullPointerException();
      }
      payload_ = value;
      payloadCase_ = 1020;
    }

    private void mergeSubmitTransactionRequest(Rpc.SubmitTransactionRequestMessage value) {
      if (value == null) {
        throw new NullPointerException();
      }
      if (payloadCase_ == 1020 &&
          payload_ != Rpc.SubmitTransactionRequestMessage.getDefaultInstance()) {
        payload_ = Rpc.SubmitTransactionRequestMessage.newBuilder((Rpc.SubmitTransactionRequestMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1020;
    }

    private void clearSubmitTransactionRequest() {
      if (payloadCase_ == 1020) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    // NotifyVirtualChainChangedRequestMessage notifyVirtualChainChangedRequest = 1022;
    @Override
    public boolean hasNotifyVirtualChainChangedRequest() {
      return payloadCase_ == 1022;
    }

    @Override
    public Rpc.NotifyVirtualChainChangedRequestMessage getNotifyVirtualChainChangedRequest() {
      if (payloadCase_ == 1022) {
        return (Rpc.NotifyVirtualChainChangedRequestMessage) payload_;
      }
      return Rpc.NotifyVirtualChainChangedRequestMessage.getDefaultInstance();
    }

    private void setNotifyVirtualChainChangedRequest(Rpc.NotifyVirtualChainChangedRequestMessage value) {
      if (value == null) {
        throw new NullPointerException();
      }
      payload_ = value;
      payloadCase_ = 1022;
    }

    private void mergeNotifyVirtualChainChangedRequest(Rpc.NotifyVirtualChainChangedRequestMessage value) {
      if (value == null) {
        throw new NullPointerException();
      }
      if (payloadCase_ == 1022 &&
          payload_ != Rpc.NotifyVirtualChainChangedRequestMessage.getDefaultInstance()) {
        // Field number 1022 must match the proto definition, since the same number is used for
        // both has checks and casts.
        payload_ = Rpc.NotifyVirtualChainChangedRequestMessage.newBuilder((Rpc.NotifyVirtualChainChangedRequestMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1022;
    }

    private void clearNotifyVirtualChainChangedRequest() {
      if (payloadCase_ == 1022) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    // GetBlockRequestMessage getBlockRequest = 1025;
    @Override
    public boolean hasGetBlockRequest() {
      return payloadCase_ == 1025;
    }

    @Override
    public Rpc.GetBlockRequestMessage getGetBlockRequest() {
      if (payloadCase_ == 1025) {
        return (Rpc.GetBlockRequestMessage) payload_;
      }
      return Rpc.GetBlockRequestMessage.getDefaultInstance();
    }

    private void setGetBlockRequest(Rpc.GetBlockRequestMessage value) {
      if (value == null) {
        throw new NullPointerException();
      }
      payload_ = value;
      payloadCase_ = 1025;
    }

    private void mergeGetBlockRequest(Rpc.GetBlockRequestMessage value) {
      if (value == null) {
        throw new NullPointerException();
      }
      if (payloadCase_ == 1025 &&
          payload_ != Rpc.GetBlockRequestMessage.getDefaultInstance()) {
        payload_ = Rpc.GetBlockRequestMessage.newBuilder((Rpc.GetBlockRequestMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1025;
    }

    private void clearGetBlockRequest() {
      if (payloadCase_ == 1025) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    // GetSubnetworkRequestMessage getSubnetworkRequest = 1027;
    @Override
    public boolean hasGetSubnetworkRequest() {
      return payloadCase_ == 1027;
    }

    @Override
    public Rpc.GetSubnetworkRequestMessage getGetSubnetworkRequest() {
      if (payloadCase_ == 1027) {
        return (Rpc.GetSubnetworkRequestMessage) payload_;
      }
      return Rpc.GetSubnetworkRequestMessage.getDefaultInstance();
    }

    private void setGetSubnetworkRequest(Rpc.GetSubnetworkRequestMessage value) {
      if (value == null) {
        throw new NullPointerException();
      }
      payload_ = value;
      payloadCase_ = 1027;
    }

    private void mergeGetSubnetworkRequest(Rpc.GetSubnetworkRequestMessage value) {
      if (value == null) {
        throw new NullPointerException();
      }
      if (payloadCase_ == 1027 &&
          payload_ != Rpc.GetSubnetworkRequestMessage.getDefaultInstance()) {
        payload_ = Rpc.GetSubnetworkRequestMessage.newBuilder((Rpc.GetSubnetworkRequestMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1027;
    }

    private void clearGetSubnetworkRequest() {
      if (payloadCase_ == 1027) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    // GetVirtualChainFromBlockRequestMessage getVirtualChainFromBlockRequest = 1029;
    @Override
    public boolean hasGetVirtualChainFromBlockRequest() {
      return payloadCase_ == 1029;
    }

    @Override
    public Rpc.GetVirtualChainFromBlockRequestMessage getGetVirtualChainFromBlockRequest() {
      if (payloadCase_ == 1029) {
        return (Rpc.GetVirtualChainFromBlockRequestMessage) payload_;
      }
      return Rpc.GetVirtualChainFromBlockRequestMessage.getDefaultInstance();
    }

    private void setGetVirtualChainFromBlockRequest(Rpc.GetVirtualChainFromBlockRequestMessage value) {
      if (value == null) {
        throw new NullPointerException();
      }
      payload_ = value;
      payloadCase_ = 1029;
    }

    private void mergeGetVirtualChainFromBlockRequest(Rpc.GetVirtualChainFromBlockRequestMessage value) {
      if (value == null) {
        throw new NullPointerException();
      }
      if (payloadCase_ == 1029 &&
          payload_ != Rpc.GetVirtualChainFromBlockRequestMessage.getDefaultInstance()) {
        payload_ = Rpc.GetVirtualChainFromBlockRequestMessage.newBuilder((Rpc.GetVirtualChainFromBlockRequestMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1029;
    }

    private void clearGetVirtualChainFromBlockRequest() {
      if (payloadCase_ == 1029) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    // GetBlocksRequestMessage getBlocksRequest = 1031;
    @Override
    public boolean hasGetBlocksRequest() {
      return payloadCase_ == 1031;
    }

    @Override
    public Rpc.GetBlocksRequestMessage getGetBlocksRequest() {
      if (payloadCase_ == 1031) {
        // The cast relies on payloadCase_ 1031 having been set only alongside a
        // GetBlocksRequestMessage.
        return (Rpc.GetBlocksRequestMessage) payload_;
      }
      return Rpc.GetBlocksRequestMessage.getDefaultInstance();
    }

    private void setGetBlocksRequest(Rpc.GetBlocksRequestMessage value) {
      if (value == null) {
        throw new NullPointerException();
      }
      payload_ = value;
      payloadCase_ = 1031;
    }

    private void mergeGetBlocksRequest(Rpc.GetBlocksRequestMessage value) {
      if (value == null) {
        throw new NullPointerException();
      }
      if (payloadCase_ == 1031 &&
          payload_ != Rpc.GetBlocksRequestMessage.getDefaultInstance()) {
        payload_ = Rpc.GetBlocksRequestMessage.newBuilder((Rpc.GetBlocksRequestMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1031;
    }

    private void clearGetBlocksRequest() {
      if (payloadCase_ == 1031) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    // GetBlockCountRequestMessage getBlockCountRequest = 1033;
    @Override
    public boolean hasGetBlockCountRequest() {
      return payloadCase_ == 1033;
    }

    @Override
    public Rpc.GetBlockCountRequestMessage getGetBlockCountRequest() {
      if (payloadCase_ == 1033) {
        return (Rpc.GetBlockCountRequestMessage) payload_;
      }
      return Rpc.GetBlockCountRequestMessage.getDefaultInstance();
    }

    private void setGetBlockCountRequest(Rpc.GetBlockCountRequestMessage value) {
      if (value == null) {
        throw new NullPointerException();
      }
      payload_ = value;
      payloadCase_ = 1033;
    }

    private void mergeGetBlockCountRequest(Rpc.GetBlockCountRequestMessage value) {
      if (value == null) {
        throw new NullPointerException();
      }
      if (payloadCase_ == 1033 &&
          payload_ != Rpc.GetBlockCountRequestMessage.getDefaultInstance()) {
        payload_ = Rpc.GetBlockCountRequestMessage.newBuilder((Rpc.GetBlockCountRequestMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1033;
    }

    private void clearGetBlockCountRequest() {
      if (payloadCase_ == 1033) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    // GetBlockDagInfoRequestMessage getBlockDagInfoRequest = 1035;
    @Override
    public boolean hasGetBlockDagInfoRequest() {
      return payloadCase_ == 1035;
    }

    @Override
    public Rpc.GetBlockDagInfoRequestMessage getGetBlockDagInfoRequest() {
      if (payloadCase_ == 1035) {
        return (Rpc.GetBlockDagInfoRequestMessage) payload_;
      }
      return Rpc.GetBlockDagInfoRequestMessage.getDefaultInstance();
    }

    private void setGetBlockDagInfoRequest(Rpc.GetBlockDagInfoRequestMessage value) {
      if (value == null) {
        throw new NullPointerException();
      }
      payload_ = value;
      payloadCase_ = 1035;
    }

    private void mergeGetBlockDagInfoRequest(Rpc.GetBlockDagInfoRequestMessage value) {
      if (value == null) {
        throw new NullPointerException();
      }
      if (payloadCase_ == 1035 &&
          payload_ != Rpc.GetBlockDagInfoRequestMessage.getDefaultInstance()) {
        payload_ = Rpc.GetBlockDagInfoRequestMessage.newBuilder((Rpc.GetBlockDagInfoRequestMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1035;
    }

    private void clearGetBlockDagInfoRequest() {
      if (payloadCase_ == 1035) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    // ResolveFinalityConflictRequestMessage resolveFinalityConflictRequest = 1037;
    @Override
    public boolean hasResolveFinalityConflictRequest() {
      return payloadCase_ == 1037;
    }

    @Override
    public Rpc.ResolveFinalityConflictRequestMessage getResolveFinalityConflictRequest() {
      if (payloadCase_ == 1037) {
        return (Rpc.ResolveFinalityConflictRequestMessage) payload_;
      }
      return Rpc.ResolveFinalityConflictRequestMessage.getDefaultInstance();
    }

    private void setResolveFinalityConflictRequest(Rpc.ResolveFinalityConflictRequestMessage value) {
      if (value == null) {
        throw new NullPointerException();
      }
      payload_ = value;
      payloadCase_ = 1037;
    }

    private void mergeResolveFinalityConflictRequest(Rpc.ResolveFinalityConflictRequestMessage value) {
      if (value == null) {
        throw new NullPointerException();
      }
      if (payloadCase_ == 1037 &&
          payload_ != Rpc.ResolveFinalityConflictRequestMessage.getDefaultInstance()) {
        payload_ = Rpc.ResolveFinalityConflictRequestMessage.newBuilder((Rpc.ResolveFinalityConflictRequestMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1037;
    }

    private void clearResolveFinalityConflictRequest() {
      if (payloadCase_ == 1037) {
        // Resets to the no-member state; afterwards every has method returns false and every
        // getter returns its default instance.
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    // NotifyFinalityConflictRequestMessage notifyFinalityConflictRequest = 1039;
    @Override
    public boolean hasNotifyFinalityConflictRequest() {
      return payloadCase_ == 1039;
    }

    @Override
    public Rpc.NotifyFinalityConflictRequestMessage getNotifyFinalityConflictRequest() {
      if (payloadCase_ == 1039) {
        return (Rpc.NotifyFinalityConflictRequestMessage) payload_;
      }
      return Rpc.NotifyFinalityConflictRequestMessage.getDefaultInstance();
    }

    private void setNotifyFinalityConflictRequest(Rpc.NotifyFinalityConflictRequestMessage value) {
      if (value == null) {
        throw new NullPointerException();
      }
      payload_ = value;
      payloadCase_ = 1039;
    }

    private void mergeNotifyFinalityConflictRequest(Rpc.NotifyFinalityConflictRequestMessage value) {
      if (value == null) {
        throw new NullPointerException();
      }
      if (payloadCase_ == 1039 &&
          payload_ != Rpc.NotifyFinalityConflictRequestMessage.getDefaultInstance()) {
        payload_ = Rpc.NotifyFinalityConflictRequestMessage.newBuilder((Rpc.NotifyFinalityConflictRequestMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1039;
    }

    private void clearNotifyFinalityConflictRequest() {
      if (payloadCase_ == 1039) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    // GetMempoolEntriesRequestMessage getMempoolEntriesRequest = 1043;
    @Override
    public boolean hasGetMempoolEntriesRequest() {
      return payloadCase_ == 1043;
    }

    @Override
    public Rpc.GetMempoolEntriesRequestMessage getGetMempoolEntriesRequest() {
      if (payloadCase_ == 1043) {
        return (Rpc.GetMempoolEntriesRequestMessage) payload_;
      }
      return Rpc.GetMempoolEntriesRequestMessage.getDefaultInstance();
    }

    private void setGetMempoolEntriesRequest(Rpc.GetMempoolEntriesRequestMessage value) {
      if (value == null) {
        throw new NullPointerException();
      }
      payload_ = value;
      payloadCase_ = 1043;
    }

    private void mergeGetMempoolEntriesRequest(Rpc.GetMempoolEntriesRequestMessage value) {
      if (value == null) {
        throw new NullPointerException();
      }
      if (payloadCase_ == 1043 &&
          payload_ != Rpc.GetMempoolEntriesRequestMessage.getDefaultInstance()) {
        payload_ = Rpc.GetMempoolEntriesRequestMessage.newBuilder((Rpc.GetMempoolEntriesRequestMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1043;
    }

    private void clearGetMempoolEntriesRequest() {
      if (payloadCase_ == 1043) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    // ShutdownRequestMessage shutdownRequest = 1045;
    @Override
    public boolean hasShutdownRequest() {
      return payloadCase_ == 1045;
    }

    @Override
    public Rpc.ShutdownRequestMessage getShutdownRequest() {
      if (payloadCase_ == 1045) {
        return (Rpc.ShutdownRequestMessage) payload_;
      }
      return Rpc.ShutdownRequestMessage.getDefaultInstance();
    }

    private void setShutdownRequest(Rpc.ShutdownRequestMessage value) {
      if (value == null) {
        throw new NullPointerException();
      }
      payload_ = value;
      payloadCase_ = 1045;
    }

    private void mergeShutdownRequest(Rpc.ShutdownRequestMessage value) {
      if (value == null) {
        throw new NullPointerException();
      }
      if (payloadCase_ == 1045 &&
          payload_ != Rpc.ShutdownRequestMessage.getDefaultInstance()) {
        payload_ = Rpc.ShutdownRequestMessage.newBuilder((Rpc.ShutdownRequestMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1045;
    }

    private void clearShutdownRequest() {
      if (payloadCase_ == 1045) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    // GetHeadersRequestMessage getHeadersRequest = 1047;
    @Override
    public boolean hasGetHeadersRequest() {
      return payloadCase_ == 1047;
    }

    @Override
    public Rpc.GetHeadersRequestMessage getGetHeadersRequest() {
      if (payloadCase_ == 1047) {
        return (Rpc.GetHeadersRequestMessage) payload_;
      }
      return Rpc.GetHeadersRequestMessage.getDefaultInstance();
    }

    private void setGetHeadersRequest(Rpc.GetHeadersRequestMessage value) {
      if (value == null) {
        throw new NullPointerException();
      }
      payload_ = value;
      payloadCase_ = 1047;
    }

    private void mergeGetHeadersRequest(Rpc.GetHeadersRequestMessage value) {
      if (value == null) {
        throw new NullPointerException();
      }
      if (payloadCase_ == 1047 &&
          payload_ != Rpc.GetHeadersRequestMessage.getDefaultInstance()) {
        payload_ = Rpc.GetHeadersRequestMessage.newBuilder((Rpc.GetHeadersRequestMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1047;
    }

    private void clearGetHeadersRequest() {
      if (payloadCase_ == 1047) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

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

    /**
     * <code>.protowire.GetMempoolEntriesByAddressesRequestMessage getMempoolEntriesByAddressesRequest = 1084;</code>
     */
    @java.lang.Override
    public Rpc.GetMempoolEntriesByAddressesRequestMessage getGetMempoolEntriesByAddressesRequest() {
      // The cast below is valid only because payloadCase_ proves which message type payload_
      // holds. Testing any other number here would risk a ClassCastException.
      if (payloadCase_ == 1084) {
         return (Rpc.GetMempoolEntriesByAddressesRequestMessage) payload_;
      }
      // Never returns null. When another member is set, or none is, callers get the shared empty
      // instance, so they can read fields without checking first.
      return Rpc.GetMempoolEntriesByAddressesRequestMessage.getDefaultInstance();
    }
    /**
     * <code>.protowire.GetMempoolEntriesByAddressesRequestMessage getMempoolEntriesByAddressesRequest = 1084;</code>
     */
    private void setGetMempoolEntriesByAddressesRequest(Rpc.GetMempoolEntriesByAddressesRequestMessage value) {
      // Throws NullPointerException for a null argument before anything is written, so a failed
      // call leaves the previous payload in place.
      value.getClass();
   payload_ = value;
      // Setting a member replaces whatever member was active. For example, calling this after
      // setGetCoinSupplyRequest leaves payloadCase_ at 1084, and the coin supply request is
      // dropped.
      payloadCase_ = 1084;
    }
    /**
     * <code>.protowire.GetMempoolEntriesByAddressesRequestMessage getMempoolEntriesByAddressesRequest = 1084;</code>
     */
    private void mergeGetMempoolEntriesByAddressesRequest(Rpc.GetMempoolEntriesByAddressesRequestMessage value) {
      value.getClass();
  // The comparison with the default instance is by reference. Fields are combined only when this
  // member is already set to a real message; otherwise the argument is stored as it is.
  if (payloadCase_ == 1084
          && payload_ != Rpc.GetMempoolEntriesByAddressesRequestMessage.getDefaultInstance()) {
        // Under protobuf merge rules, fields set in value overwrite those already present, and
        // repeated fields are appended. buildPartial skips the initialization check, so an
        // incomplete result is kept rather than rejected.
        payload_ = Rpc.GetMempoolEntriesByAddressesRequestMessage.newBuilder((Rpc.GetMempoolEntriesByAddressesRequestMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        // Reached when a different member is active, when no member is, or when this member holds
        // the empty default. Any other member is discarded rather than merged.
        payload_ = value;
      }
      // Written after payload_, so the case number always matches what was just stored.
      payloadCase_ = 1084;
    }
    /**
     * <code>.protowire.GetMempoolEntriesByAddressesRequestMessage getMempoolEntriesByAddressesRequest = 1084;</code>
     */
    private void clearGetMempoolEntriesByAddressesRequest() {
      // Because of this guard, clearing a member that is not active does nothing. It never wipes
      // another member of the payload.
      if (payloadCase_ == 1084) {
        payloadCase_ = 0;
        // Dropping the reference lets the old message be collected and keeps payload_ null
        // whenever payloadCase_ is 0.
        payload_ = null;
      }
    }

    /**
     * <code>.protowire.GetCoinSupplyRequestMessage getCoinSupplyRequest = 1086;</code>
     */
    @java.lang.Override
    public boolean hasGetCoinSupplyRequest() {
      // True only while this member is the active one. At most one has-method of the payload can
      // return true at a time.
      return payloadCase_ == 1086;
    }
    /**
     * <code>.protowire.GetCoinSupplyRequestMessage getCoinSupplyRequest = 1086;</code>
     */
    @java.lang.Override
    public Rpc.GetCoinSupplyRequestMessage getGetCoinSupplyRequest() {
      // A mismatched case falls through to the default instance, so a request holding a ping reads
      // here as an empty coin supply request.
      if (payloadCase_ == 1086) {
         return (Rpc.GetCoinSupplyRequestMessage) payload_;
      }
      return Rpc.GetCoinSupplyRequestMessage.getDefaultInstance();
    }
    /**
     * <code>.protowire.GetCoinSupplyRequestMessage getCoinSupplyRequest = 1086;</code>
     */
    private void setGetCoinSupplyRequest(Rpc.GetCoinSupplyRequestMessage value) {
      // The null check comes first so that a null argument cannot leave payloadCase_ at 1086 with
      // nothing stored.
      value.getClass();
   payload_ = value;
      payloadCase_ = 1086;
    }
    /**
     * <code>.protowire.GetCoinSupplyRequestMessage getCoinSupplyRequest = 1086;</code>
     */
    private void mergeGetCoinSupplyRequest(Rpc.GetCoinSupplyRequestMessage value) {
      value.getClass();
  // When another member is active, such as 1088, the merge does not combine anything. It simply
  // switches the payload to this value.
  if (payloadCase_ == 1086
          && payload_ != Rpc.GetCoinSupplyRequestMessage.getDefaultInstance()) {
        payload_ = Rpc.GetCoinSupplyRequestMessage.newBuilder((Rpc.GetCoinSupplyRequestMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1086;
    }
    /**
     * <code>.protowire.GetCoinSupplyRequestMessage getCoinSupplyRequest = 1086;</code>
     */
    private void clearGetCoinSupplyRequest() {
      // A no-op unless 1086 is active. Calling it after setPingRequest leaves the ping untouched.
      if (payloadCase_ == 1086) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    /**
     * <code>.protowire.PingRequestMessage pingRequest = 1088;</code>
     */
    @java.lang.Override
    public boolean hasPingRequest() {
      // Reading getPingRequest without this check cannot tell an unset ping apart from an empty
      // one that was set.
      return payloadCase_ == 1088;
    }
    /**
     * <code>.protowire.PingRequestMessage pingRequest = 1088;</code>
     */
    @java.lang.Override
    public Rpc.PingRequestMessage getPingRequest() {
      if (payloadCase_ == 1088) {
         return (Rpc.PingRequestMessage) payload_;
      }
      return Rpc.PingRequestMessage.getDefaultInstance();
    }
    /**
     * <code>.protowire.PingRequestMessage pingRequest = 1088;</code>
     */
    private void setPingRequest(Rpc.PingRequestMessage value) {
      value.getClass();
   payload_ = value;
      payloadCase_ = 1088;
    }
    /**
     * <code>.protowire.PingRequestMessage pingRequest = 1088;</code>
     */
    private void mergePingRequest(Rpc.PingRequestMessage value) {
      value.getClass();
  // Merging into the shared default instance is avoided because that object is shared by every
  // reader. Instead, the value replaces it.
  if (payloadCase_ == 1088
          && payload_ != Rpc.PingRequestMessage.getDefaultInstance()) {
        payload_ = Rpc.PingRequestMessage.newBuilder((Rpc.PingRequestMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1088;
    }
    /**
     * <code>.protowire.PingRequestMessage pingRequest = 1088;</code>
     */
    private void clearPingRequest() {
      if (payloadCase_ == 1088) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    /**
     * <code>.protowire.GetMetricsRequestMessage getMetricsRequest = 1090;</code>
     */
    @java.lang.Override
    public boolean hasGetMetricsRequest() {
      // Becomes false as soon as any other payload member is set or merged.
      return payloadCase_ == 1090;
    }
    /**
     * <code>.protowire.GetMetricsRequestMessage getMetricsRequest = 1090;</code>
     */
    @java.lang.Override
    public Rpc.GetMetricsRequestMessage getGetMetricsRequest() {
      if (payloadCase_ == 1090) {
         return (Rpc.GetMetricsRequestMessage) payload_;
      }
      return Rpc.GetMetricsRequestMessage.getDefaultInstance();
    }
    /**
     * <code>.protowire.GetMetricsRequestMessage getMetricsRequest = 1090;</code>
     */
    private void setGetMetricsRequest(Rpc.GetMetricsRequestMessage value) {
      value.getClass();
   payload_ = value;
      payloadCase_ = 1090;
    }
    /**
     * <code>.protowire.GetMetricsRequestMessage getMetricsRequest = 1090;</code>
     */
    private void mergeGetMetricsRequest(Rpc.GetMetricsRequestMessage value) {
      value.getClass();
  // If the active message is the default instance, it is replaced, not rebuilt, so no builder is
  // created.
  if (payloadCase_ == 1090
          && payload_ != Rpc.GetMetricsRequestMessage.getDefaultInstance()) {
        payload_ = Rpc.GetMetricsRequestMessage.newBuilder((Rpc.GetMetricsRequestMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1090;
    }
    /**
     * <code>.protowire.GetMetricsRequestMessage getMetricsRequest = 1090;</code>
     */
    private void clearGetMetricsRequest() {
      if (payloadCase_ == 1090) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    /**
     * <code>.protowire.GetServerInfoRequestMessage getServerInfoRequest = 1092;</code>
     */
    @java.lang.Override
    public boolean hasGetServerInfoRequest() {
      return payloadCase_ == 1092;
    }
    /**
     * <code>.protowire.GetServerInfoRequestMessage getServerInfoRequest = 1092;</code>
     */
    @java.lang.Override
    public Rpc.GetServerInfoRequestMessage getGetServerInfoRequest() {
      if (payloadCase_ == 1092) {
         return (Rpc.GetServerInfoRequestMessage) payload_;
      }
      return Rpc.GetServerInfoRequestMessage.getDefaultInstance();
    }
    /**
     * <code>.protowire.GetServerInfoRequestMessage getServerInfoRequest = 1092;</code>
     */
    private void setGetServerInfoRequest(Rpc.GetServerInfoRequestMessage value) {
      value.getClass();
   payload_ = value;
      payloadCase_ = 1092;
    }
    /**
     * <code>.protowire.GetServerInfoRequestMessage getServerInfoRequest = 1092;</code>
     */
    private void mergeGetServerInfoRequest(Rpc.GetServerInfoRequestMessage value) {
      value.getClass();
  if (payloadCase_ == 1092
          && payload_ != Rpc.GetServerInfoRequestMessage.getDefaultInstance()) {
        payload_ = Rpc.GetServerInfoRequestMessage.newBuilder((Rpc.GetServerInfoRequestMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1092;
    }
    /**
     * <code>.protowire.GetServerInfoRequestMessage getServerInfoRequest = 1092;</code>
     */
    private void clearGetServerInfoRequest() {
      if (payloadCase_ == 1092) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    /**
     * <code>.protowire.GetSyncStatusRequestMessage getSyncStatusRequest = 1094;</code>
     */
    @java.lang.Override
    public boolean hasGetSyncStatusRequest() {
      return payloadCase_ == 1094;
    }
    /**
     * <code>.protowire.GetSyncStatusRequestMessage getSyncStatusRequest = 1094;</code>
     */
    @java.lang.Override
    public Rpc.GetSyncStatusRequestMessage getGetSyncStatusRequest() {
      if (payloadCase_ == 1094) {
         return (Rpc.GetSyncStatusRequestMessage) payload_;
      }
      return Rpc.GetSyncStatusRequestMessage.getDefaultInstance();
    }
    /**
     * <code>.protowire.GetSyncStatusRequestMessage getSyncStatusRequest = 1094;</code>
     */
    private void setGetSyncStatusRequest(Rpc.GetSyncStatusRequestMessage value) {
      value.getClass();
   payload_ = value;
      payloadCase_ = 1094;
    }
    /**
     * <code>.protowire.GetSyncStatusRequestMessage getSyncStatusRequest = 1094;</code>
     */
    private void mergeGetSyncStatusRequest(Rpc.GetSyncStatusRequestMessage value) {
      value.getClass();
  if (payloadCase_ == 1094
          && payload_ != Rpc.GetSyncStatusRequestMessage.getDefaultInstance()) {
        payload_ = Rpc.GetSyncStatusRequestMessage.newBuilder((Rpc.GetSyncStatusRequestMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1094;
    }
    /**
     * <code>.protowire.GetSyncStatusRequestMessage getSyncStatusRequest = 1094;</code>
     */
    private void clearGetSyncStatusRequest() {
      if (payloadCase_ == 1094) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    /**
     * <code>.protowire.GetDaaScoreTimestampEstimateRequestMessage getDaaScoreTimestampEstimateRequest = 1096;</code>
     */
    @java.lang.Override
    public boolean hasGetDaaScoreTimestampEstimateRequest() {
      return payloadCase_ == 1096;
    }
    /**
     * <code>.protowire.GetDaaScoreTimestampEstimateRequestMessage getDaaScoreTimestampEstimateRequest = 1096;</code>
     */
    @java.lang.Override
    public Rpc.GetDaaScoreTimestampEstimateRequestMessage getGetDaaScoreTimestampEstimateRequest() {
      if (payloadCase_ == 1096) {
         return (Rpc.GetDaaScoreTimestampEstimateRequestMessage) payload_;
      }
      return Rpc.GetDaaScoreTimestampEstimateRequestMessage.getDefaultInstance();
    }
    /**
     * <code>.protowire.GetDaaScoreTimestampEstimateRequestMessage getDaaScoreTimestampEstimateRequest = 1096;</code>
     */
    private void setGetDaaScoreTimestampEstimateRequest(Rpc.GetDaaScoreTimestampEstimateRequestMessage value) {
      value.getClass();
   payload_ = value;
      payloadCase_ = 1096;
    }
    /**
     * <code>.protowire.GetDaaScoreTimestampEstimateRequestMessage getDaaScoreTimestampEstimateRequest = 1096;</code>
     */
    private void mergeGetDaaScoreTimestampEstimateRequest(Rpc.GetDaaScoreTimestampEstimateRequestMessage value) {
      value.getClass();
  if (payloadCase_ == 1096
          && payload_ != Rpc.GetDaaScoreTimestampEstimateRequestMessage.getDefaultInstance()) {
        payload_ = Rpc.GetDaaScoreTimestampEstimateRequestMessage.newBuilder((Rpc.GetDaaScoreTimestampEstimateRequestMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1096;
    }
    /**
     * <code>.protowire.GetDaaScoreTimestampEstimateRequestMessage getDaaScoreTimestampEstimateRequest = 1096;</code>
     */
    private void clearGetDaaScoreTimestampEstimateRequest() {
      if (payloadCase_ == 1096) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    /**
     * <code>.protowire.SubmitTransactionReplacementRequestMessage submitTransactionReplacementRequest = 1100;</code>
     */
    @java.lang.Override
    public boolean hasSubmitTransactionReplacementRequest() {
      // True only while 1100 is active. The replacement request shares the slot with every other
      // request kind in this payload.
      return payloadCase_ == 1100;
    }
    /**
     * <code>.protowire.SubmitTransactionReplacementRequestMessage submitTransactionReplacementRequest = 1100;</code>
     */
    @java.lang.Override
    public Rpc.SubmitTransactionReplacementRequestMessage getSubmitTransactionReplacementRequest() {
      if (payloadCase_ == 1100) {
         return (Rpc.SubmitTransactionReplacementRequestMessage) payload_;
      }
      return Rpc.SubmitTransactionReplacementRequestMessage.getDefaultInstance();
    }
    /**
     * <code>.protowire.SubmitTransactionReplacementRequestMessage submitTransactionReplacementRequest = 1100;</code>
     */
    private void setSubmitTransactionReplacementRequest(Rpc.SubmitTransactionReplacementRequestMessage value) {
      value.getClass();
   payload_ = value;
      payloadCase_ = 1100;
    }
    /**
     * <code>.protowire.SubmitTransactionReplacementRequestMessage submitTransactionReplacementRequest = 1100;</code>
     */
    private void mergeSubmitTransactionReplacementRequest(Rpc.SubmitTransactionReplacementRequestMessage value) {
      value.getClass();
  // Each member repeats the same pattern with its own number. A copied block must use the same
  // number in the has, get, set, merge and clear methods, or the getters will cast the wrong type.
  if (payloadCase_ == 1100
          && payload_ != Rpc.SubmitTransactionReplacementRequestMessage.getDefaultInstance()) {
        payload_ = Rpc.SubmitTransactionReplacementRequestMessage.newBuilder((Rpc.SubmitTransactionReplacementRequestMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1100;
    }
    /**
     * <code>.protowire.SubmitTransactionReplacementRequestMessage submitTransactionReplacementRequest = 1100;</code>
     */
    private void clearSubmitTransactionReplacementRequest() {
      // Resetting to 0 and null together restores the state of a freshly built request.
      if (payloadCase_ == 1100) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    /**
     * <code>.protowire.GetConnectionsRequestMessage getConnectionsRequest = 1102;</code>
     */
    @java.lang.Override
    public boolean hasGetConnectionsRequest() {
      return payloadCase_ == 1102;
    }
    /**
     * <code>.protowire.GetConnectionsRequestMessage getConnectionsRequest = 1102;</code>
     */
    @java.lang.Override
    public Rpc.GetConnectionsRequestMessage getGetConnectionsRequest() {
      if (payloadCase_ == 1102) {
         return (Rpc.GetConnectionsRequestMessage) payload_;
      }
      return Rpc.GetConnectionsRequestMessage.getDefaultInstance();
    }
    /**
     * <code>.protowire.GetConnectionsRequestMessage getConnectionsRequest = 1102;</code>
     */
    private void setGetConnectionsRequest(Rpc.GetConnectionsRequestMessage value) {
      value.getClass();
   payload_ = value;
      payloadCase_ = 1102;
    }
    /**
     * <code>.protowire.GetConnectionsRequestMessage getConnectionsRequest = 1102;</code>
     */
    private void mergeGetConnectionsRequest(Rpc.GetConnectionsRequestMessage value) {
      value.getClass();
  if (payloadCase_ == 1102
          && payload_ != Rpc.GetConnectionsRequestMessage.getDefaultInstance()) {
        payload_ = Rpc.GetConnectionsRequestMessage.newBuilder((Rpc.GetConnectionsRequestMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1102;
    }
    /**
     * <code>.protowire.GetConnectionsRequestMessage getConnectionsRequest = 1102;</code>
     */
    private void clearGetConnectionsRequest() {
      if (payloadCase_ == 1102) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    /**
     * <code>.protowire.GetSystemInfoRequestMessage getSystemInfoRequest = 1104;</code>
     */
    @java.lang.Override
    public boolean hasGetSystemInfoRequest() {
      return payloadCase_ == 1104;
    }
    /**
     * <code>.protowire.GetSystemInfoRequestMessage getSystemInfoRequest = 1104;</code>
     */
    @java.lang.Override
    public Rpc.GetSystemInfoRequestMessage getGetSystemInfoRequest() {
      if (payloadCase_ == 1104) {
         return (Rpc.GetSystemInfoRequestMessage) payload_;
      }
      return Rpc.GetSystemInfoRequestMessage.getDefaultInstance();
    }
    /**
     * <code>.protowire.GetSystemInfoRequestMessage getSystemInfoRequest = 1104;</code>
     */
    private void setGetSystemInfoRequest(Rpc.GetSystemInfoRequestMessage value) {
      value.getClass();
   payload_ = value;
      payloadCase_ = 1104;
    }
    /**
     * <code>.protowire.GetSystemInfoRequestMessage getSystemInfoRequest = 1104;</code>
     */
    private void mergeGetSystemInfoRequest(Rpc.GetSystemInfoRequestMessage value) {
      value.getClass();
  if (payloadCase_ == 1104
          && payload_ != Rpc.GetSystemInfoRequestMessage.getDefaultInstance()) {
        payload_ = Rpc.GetSystemInfoRequestMessage.newBuilder((Rpc.GetSystemInfoRequestMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1104;
    }
    /**
     * <code>.protowire.GetSystemInfoRequestMessage getSystemInfoRequest = 1104;</code>
     */
    private void clearGetSystemInfoRequest() {
      if (payloadCase_ == 1104) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    /**
     * <code>.protowire.GetFeeEstimateRequestMessage getFeeEstimateRequest = 1106;</code>
     */
    @java.lang.Override
    public boolean hasGetFeeEstimateRequest() {
      return payloadCase_ == 1106;
    }
    /**
     * <code>.protowire.GetFeeEstimateRequestMessage getFeeEstimateRequest = 1106;</code>
     */
    @java.lang.Override
    public Rpc.GetFeeEstimateRequestMessage getGetFeeEstimateRequest() {
      if (payloadCase_ == 1106) {
         return (Rpc.GetFeeEstimateRequestMessage) payload_;
      }
      return Rpc.GetFeeEstimateRequestMessage.getDefaultInstance();
    }
    /**
     * <code>.protowire.GetFeeEstimateRequestMessage getFeeEstimateRequest = 1106;</code>
     */
    private void setGetFeeEstimateRequest(Rpc.GetFeeEstimateRequestMessage value) {
      value.getClass();
   payload_ = value;
      payloadCase_ = 1106;
    }
    /**
     * <code>.protowire.GetFeeEstimateRequestMessage getFeeEstimateRequest = 1106;</code>
     */
    private void mergeGetFeeEstimateRequest(Rpc.GetFeeEstimateRequestMessage value) {
      value.getClass();
  if (payloadCase_ == 1106
          && payload_ != Rpc.GetFeeEstimateRequestMessage.getDefaultInstance()) {
        payload_ = Rpc.GetFeeEstimateRequestMessage.newBuilder((Rpc.GetFeeEstimateRequestMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1106;
    }
    /**
     * <code>.protowire.GetFeeEstimateRequestMessage getFeeEstimateRequest = 1106;</code>
     */
    private void clearGetFeeEstimateRequest() {
      if (payloadCase_ == 1106) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    /**
     * <code>.protowire.GetFeeEstimateExperimentalRequestMessage getFeeEstimateExperimentalRequest = 1108;</code>
     */
    @java.lang.Override
    public boolean hasGetFeeEstimateExperimentalRequest() {
      return payloadCase_ == 1108;
    }
    /**
     * <code>.protowire.GetFeeEstimateExperimentalRequestMessage getFeeEstimateExperimentalRequest = 1108;</code>
     */
    @java.lang.Override
    public Rpc.GetFeeEstimateExperimentalRequestMessage getGetFeeEstimateExperimentalRequest() {
      if (payloadCase_ == 1108) {
         return (Rpc.GetFeeEstimateExperimentalRequestMessage) payload_;
      }
      return Rpc.GetFeeEstimateExperimentalRequestMessage.getDefaultInstance();
    }
    /**
     * <code>.protowire.GetFeeEstimateExperimentalRequestMessage getFeeEstimateExperimentalRequest = 1108;</code>
     */
    private void setGetFeeEstimateExperimentalRequest(Rpc.GetFeeEstimateExperimentalRequestMessage value) {
      value.getClass();
   payload_ = value;
      payloadCase_ = 1108;
    }
    /**
     * <code>.protowire.GetFeeEstimateExperimentalRequestMessage getFeeEstimateExperimentalRequest = 1108;</code>
     */
    private void mergeGetFeeEstimateExperimentalRequest(Rpc.GetFeeEstimateExperimentalRequestMessage value) {
      value.getClass();
  if (payloadCase_ == 1108
          && payload_ != Rpc.GetFeeEstimateExperimentalRequestMessage.getDefaultInstance()) {
        payload_ = Rpc.GetFeeEstimateExperimentalRequestMessage.newBuilder((Rpc.GetFeeEstimateExperimentalRequestMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1108;
    }
    /**
     * <code>.protowire.GetFeeEstimateExperimentalRequestMessage getFeeEstimateExperimentalRequest = 1108;</code>
     */
    private void clearGetFeeEstimateExperimentalRequest() {
      if (payloadCase_ == 1108) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    /**
     * <code>.protowire.GetCurrentBlockColorRequestMessage getCurrentBlockColorRequest = 1110;</code>
     */
    @java.lang.Override
    public boolean hasGetCurrentBlockColorRequest() {
      return payloadCase_ == 1110;
    }
    /**
     * <code>.protowire.GetCurrentBlockColorRequestMessage getCurrentBlockColorRequest = 1110;</code>
     */
    @java.lang.Override
    public Rpc.GetCurrentBlockColorRequestMessage getGetCurrentBlockColorRequest() {
      if (payloadCase_ == 1110) {
         return (Rpc.GetCurrentBlockColorRequestMessage) payload_;
      }
      return Rpc.GetCurrentBlockColorRequestMessage.getDefaultInstance();
    }
    /**
     * <code>.protowire.GetCurrentBlockColorRequestMessage getCurrentBlockColorRequest = 1110;</code>
     */
    private void setGetCurrentBlockColorRequest(Rpc.GetCurrentBlockColorRequestMessage value) {
      value.getClass();
   payload_ = value;
      payloadCase_ = 1110;
    }
    /**
     * <code>.protowire.GetCurrentBlockColorRequestMessage getCurrentBlockColorRequest = 1110;</code>
     */
    private void mergeGetCurrentBlockColorRequest(Rpc.GetCurrentBlockColorRequestMessage value) {
      value.getClass();
  if (payloadCase_ == 1110
          && payload_ != Rpc.GetCurrentBlockColorRequestMessage.getDefaultInstance()) {
        payload_ = Rpc.GetCurrentBlockColorRequestMessage.newBuilder((Rpc.GetCurrentBlockColorRequestMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1110;
    }
    /**
     * <code>.protowire.GetCurrentBlockColorRequestMessage getCurrentBlockColorRequest = 1110;</code>
     */
    private void clearGetCurrentBlockColorRequest() {
      if (payloadCase_ == 1110) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    /**
     * <code>.protowire.GetUtxoReturnAddressRequestMessage getUtxoReturnAddressRequest = 1112;</code>
     */
    @java.lang.Override
    public boolean hasGetUtxoReturnAddressRequest() {
      return payloadCase_ == 1112;
    }
    /**
     * <code>.protowire.GetUtxoReturnAddressRequestMessage getUtxoReturnAddressRequest = 1112;</code>
     */
    @java.lang.Override
    public Rpc.GetUtxoReturnAddressRequestMessage getGetUtxoReturnAddressRequest() {
      if (payloadCase_ == 1112) {
         return (Rpc.GetUtxoReturnAddressRequestMessage) payload_;
      }
      return Rpc.GetUtxoReturnAddressRequestMessage.getDefaultInstance();
    }
    /**
     * <code>.protowire.GetUtxoReturnAddressRequestMessage getUtxoReturnAddressRequest = 1112;</code>
     */
    private void setGetUtxoReturnAddressRequest(Rpc.GetUtxoReturnAddressRequestMessage value) {
      value.getClass();
   payload_ = value;
      payloadCase_ = 1112;
    }
    /**
     * <code>.protowire.GetUtxoReturnAddressRequestMessage getUtxoReturnAddressRequest = 1112;</code>
     */
    private void mergeGetUtxoReturnAddressRequest(Rpc.GetUtxoReturnAddressRequestMessage value) {
      value.getClass();
  if (payloadCase_ == 1112
          && payload_ != Rpc.GetUtxoReturnAddressRequestMessage.getDefaultInstance()) {
        payload_ = Rpc.GetUtxoReturnAddressRequestMessage.newBuilder((Rpc.GetUtxoReturnAddressRequestMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1112;
    }
    /**
     * <code>.protowire.GetUtxoReturnAddressRequestMessage getUtxoReturnAddressRequest = 1112;</code>
     */
    private void clearGetUtxoReturnAddressRequest() {
      if (payloadCase_ == 1112) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    /**
     * <code>.protowire.GetVirtualChainFromBlockV2RequestMessage getVirtualChainFromBlockV2Request = 1114;</code>
     */
    @java.lang.Override
    public boolean hasGetVirtualChainFromBlockV2Request() {
      // As with every member, this is the only evidence of which request is carried. Messages have
      // no separate tag field.
      return payloadCase_ == 1114;
    }
    /**
     * <code>.protowire.GetVirtualChainFromBlockV2RequestMessage getVirtualChainFromBlockV2Request = 1114;</code>
     */
    @java.lang.Override
    public Rpc.GetVirtualChainFromBlockV2RequestMessage getGetVirtualChainFromBlockV2Request() {
      if (payloadCase_ == 1114) {
         return (Rpc.GetVirtualChainFromBlockV2RequestMessage) payload_;
      }
      return Rpc.GetVirtualChainFromBlockV2RequestMessage.getDefaultInstance();
    }
    /**
     * <code>.protowire.GetVirtualChainFromBlockV2RequestMessage getVirtualChainFromBlockV2Request = 1114;</code>
     */
    private void setGetVirtualChainFromBlockV2Request(Rpc.GetVirtualChainFromBlockV2RequestMessage value) {
      value.getClass();
   payload_ = value;
      payloadCase_ = 1114;
    }
    /**
     * <code>.protowire.GetVirtualChainFromBlockV2RequestMessage getVirtualChainFromBlockV2Request = 1114;</code>
     */
    private void mergeGetVirtualChainFromBlockV2Request(Rpc.GetVirtualChainFromBlockV2RequestMessage value) {
      value.getClass();
  if (payloadCase_ == 1114
          && payload_ != Rpc.GetVirtualChainFromBlockV2RequestMessage.getDefaultInstance()) {
        payload_ = Rpc.GetVirtualChainFromBlockV2RequestMessage.newBuilder((Rpc.GetVirtualChainFromBlockV2RequestMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1114;
    }
    /**
     * <code>.protowire.GetVirtualChainFromBlockV2RequestMessage getVirtualChainFromBlockV2Request = 1114;</code>
     */
    private void clearGetVirtualChainFromBlockV2Request() {
      if (payloadCase_ == 1114) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    /**
     * Parses a complete KaspadRequest from the buffer's remaining bytes, using DEFAULT_INSTANCE as
     * the template. Malformed input raises InvalidProtocolBufferException instead of returning a
     * partial message.
     */
    public static KaspadRequest parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    /**
     * Same as above, except that extensions known to the registry are parsed as extensions.
     */
    public static KaspadRequest parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    /**
     * The ByteString overloads follow the same rules as the ByteBuffer ones. Only the source of
     * the bytes differs.
     */
    public static KaspadRequest parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static KaspadRequest parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    /**
     * The whole array is read, from its first byte to its last. There is no offset or length
     * overload here.
     */
    public static KaspadRequest parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public enum PayloadCase {
      GETCURRENTNETWORKREQUEST(1001),
      SUBMITBLOCKREQUEST(1003),
      GETBLOCKTEMPLATEREQUEST(1005),
      NOTIFYBLOCKADDEDREQUEST(1007),
      GETPEERADDRESSESREQUEST(1010),
      GETSINKREQUEST(1012),
      GETMEMPOOLENTRYREQUEST(1014),
      GETCONNECTEDPEERINFOREQUEST(1016),
      ADDPEERREQUEST(1018),
      SUBMITTRANSACTIONREQUEST(1020),
      NOTIFYVIRTUALCHAINCHANGEDREQUEST(1022),
      GETBLOCKREQUEST(1025),
      GETSUBNETWORKREQUEST(1027),
      GETVIRTUALCHAINFROMBLOCKREQUEST(1029),
      GETBLOCKSREQUEST(1031),
      GETBLOCKCOUNTREQUEST(1033),
      GETBLOCKDAGINFOREQUEST(1035),
      RESOLVEFINALITYCONFLICTREQUEST(1037),
      NOTIFYFINALITYCONFLICTREQUEST(1039),
      GETMEMPOOLENTRIESREQUEST(1043),
      SHUTDOWNREQUEST(1045),
      GETHEADERSREQUEST(1047),
      NOTIFYUTXOSCHANGEDREQUEST(1049),
      GETUTXOSBYADDRESSESREQUEST(1052),
      GETSINKBLUESCOREREQUEST(1054),
      NOTIFYSINKBLUESCORECHANGEDREQUEST(1056),
      BANREQUEST(1059),
      UNBANREQUEST(1061),
      GETINFOREQUEST(1063),
      STOPNOTIFYINGUTXOSCHANGEDREQUEST(1065),
      NOTIFYPRUNINGPOINTUTXOSETOVERRIDEREQUEST(1067),
      STOPNOTIFYINGPRUNINGPOINTUTXOSETOVERRIDEREQUEST(1070),
      ESTIMATENETWORKHASHESPERSECONDREQUEST(1072),
      NOTIFYVIRTUALDAASCORECHANGEDREQUEST(1074),
      GETBALANCEBYADDRESSREQUEST(1077),
      GETBALANCESBYADDRESSESREQUEST(1079),
      NOTIFYNEWBLOCKTEMPLATEREQUEST(1081),
      GETMEMPOOLENTRIESBYADDRESSESREQUEST(1084),
      GETCOINSUPPLYREQUEST(1086),
      PINGREQUEST(1088),
      GETMETRICSREQUEST(1090),
      GETSERVERINFOREQUEST(1092),
      GETSYNCSTATUSREQUEST(1094),
      GETDAASCORETIMESTAMPESTIMATEREQUEST(1096),
      SUBMITTRANSACTIONREPLACEMENTREQUEST(1100),
      GETCONNECTIONSREQUEST(1102),
      GETSYSTEMINFOREQUEST(1104),
      GETFEEESTIMATEREQUEST(1106),
      GETFEEESTIMATEEXPERIMENTALREQUEST(1108),
      GETCURRENTBLOCKCOLORREQUEST(1110),
      GETUTXORETURNADDRESSREQUEST(1112),
      GETVIRTUALCHAINFROMBLOCKV2REQUEST(1114),
      PAYLOAD_NOT_SET(0);
      private final int value;
      private PayloadCase(int value) {
        this.value = value;
      }
      /**
       * @deprecated Use {@link #forNumber(int)} instead.
       */
      @java.lang.Deprecated
      public static PayloadCase valueOf(int value) {
        return forNumber(value);
      }

      public static PayloadCase forNumber(int value) {
        switch (value) {
          case 1001: return GETCURRENTNETWORKREQUEST;
          case 1003: return SUBMITBLOCKREQUEST;
          case 1005: return GETBLOCKTEMPLATEREQUEST;
          case 1007: return NOTIFYBLOCKADDEDREQUEST;
          case 1010: return GETPEERADDRESSESREQUEST;
          case 1012: return GETSINKREQUEST;
          case 1014: return GETMEMPOOLENTRYREQUEST;
          case 1016: return GETCONNECTEDPEERINFOREQUEST;
          case 1018: return ADDPEERREQUEST;
          case 1020: return SUBMITTRANSACTIONREQUEST;
          case 1022: return NOTIFYVIRTUALCHAINCHANGEDREQUEST;
          case 1025: return GETBLOCKREQUEST;
          case 1027: return GETSUBNETWORKREQUEST;
          case 1029: return GETVIRTUALCHAINFROMBLOCKREQUEST;
          case 1031: return GETBLOCKSREQUEST;
          case 1033: return GETBLOCKCOUNTREQUEST;
          case 1035: return GETBLOCKDAGINFOREQUEST;
          case 1037: return RESOLVEFINALITYCONFLICTREQUEST;
          case 1039: return NOTIFYFINALITYCONFLICTREQUEST;
          case 1043: return GETMEMPOOLENTRIESREQUEST;
          case 1045: return SHUTDOWNREQUEST;
          case 1047: return GETHEADERSREQUEST;
          case 1049: return NOTIFYUTXOSCHANGEDREQUEST;
          case 1052: return GETUTXOSBYADDRESSESREQUEST;
          case 1054: return GETSINKBLUESCOREREQUEST;
          case 1056: return NOTIFYSINKBLUESCORECHANGEDREQUEST;
          case 1059: return BANREQUEST;
          case 1061: return UNBANREQUEST;
          case 1063: return GETINFOREQUEST;
          case 1065: return STOPNOTIFYINGUTXOSCHANGEDREQUEST;
          case 1067: return NOTIFYPRUNINGPOINTUTXOSETOVERRIDEREQUEST;
          case 1070: return STOPNOTIFYINGPRUNINGPOINTUTXOSETOVERRIDEREQUEST;
          case 1072: return ESTIMATENETWORKHASHESPERSECONDREQUEST;
          case 1074: return NOTIFYVIRTUALDAASCORECHANGEDREQUEST;
          case 1077: return GETBALANCEBYADDRESSREQUEST;
          case 1079: return GETBALANCESBYADDRESSESREQUEST;
          case 1081: return NOTIFYNEWBLOCKTEMPLATEREQUEST;
          case 1084: return GETMEMPOOLENTRIESBYADDRESSESREQUEST;
          case 1086: return GETCOINSUPPLYREQUEST;
          case 1088: return PINGREQUEST;
          case 1090: return GETMETRICSREQUEST;
          case 1092: return GETSERVERINFOREQUEST;
          case 1094: return GETSYNCSTATUSREQUEST;
          case 1096: return GETDAASCORETIMESTAMPESTIMATEREQUEST;
          case 1100: return SUBMITTRANSACTIONREPLACEMENTREQUEST;
          case 1102: return GETCONNECTIONSREQUEST;
          case 1104: return GETSYSTEMINFOREQUEST;
          case 1106: return GETFEEESTIMATEREQUEST;
          case 1108: return GETFEEESTIMATEEXPERIMENTALREQUEST;
          case 1110: return GETCURRENTBLOCKCOLORREQUEST;
          case 1112: return GETUTXORETURNADDRESSREQUEST;
          case 1114: return GETVIRTUALCHAINFROMBLOCKV2REQUEST;
          case 0: return PAYLOAD_NOT_SET;
          default: return null;
        }
      }
      public int getNumber() {
        return this.value;
      }
    };

    public static KaspadRequest parseFrom(
        byte[] data, com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static KaspadRequest parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static KaspadRequest parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static KaspadRequest parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static KaspadRequest parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static KaspadRequest parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static KaspadRequest parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(KaspadRequest prototype) {
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    /**
     * Protobuf type {@code protowire.KaspadRequest}
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          KaspadRequest, Builder> implements
        KaspadRequestOrBuilder {
      // Construct using protowire.Messages.KaspadRequest.newBuilder()
      private Builder() {
        super(DEFAULT_INSTANCE);
      }


      @java.lang.Override
      public PayloadCase
          getPayloadCase() {
        return instance.getPayloadCase();
      }

      
      public Builder clearPayload() {
        copyOnWrite();
        instance.clearPayload();
        return this;
      }


      /**
       * @return The id.
       */
      @java.lang.Override
      public long getId() {
        return instance.getId();
      }
      /**
       * @param value The id to set.
       * @return This builder for chaining.
       */
      public Builder setId(long value) {
        copyOnWrite();
        instance.setId(value);
        return this;
      }
      /**
       * @return This builder for chaining.
       */
      public Builder clearId() {
        copyOnWrite();
        instance.clearId();
        return this;
      }

      /**
       * <code>.protowire.GetCurrentNetworkRequestMessage getCurrentNetworkRequest = 1001;</code>
       */
      @java.lang.Override
      public boolean hasGetCurrentNetworkRequest() {
        return instance.hasGetCurrentNetworkRequest();
      }
      /**
       * <code>.protowire.GetCurrentNetworkRequestMessage getCurrentNetworkRequest = 1001;</code>
       */
      @java.lang.Override
      public Rpc.GetCurrentNetworkRequestMessage getGetCurrentNetworkRequest() {
        return instance.getGetCurrentNetworkRequest();
      }
      /**
       * <code>.protowire.GetCurrentNetworkRequestMessage getCurrentNetworkRequest = 1001;</code>
       */
      public Builder setGetCurrentNetworkRequest(Rpc.GetCurrentNetworkRequestMessage value) {
        copyOnWrite();
        instance.setGetCurrentNetworkRequest(value);
        return this;
        }
      /**
       * <code>.protowire.GetCurrentNetworkRequestMessage getCurrentNetworkRequest = 1001;</code>
       */
      public Builder setGetCurrentNetworkRequest(
          Rpc.GetCurrentNetworkRequestMessage.Builder builderForValue) {
        copyOnWrite();
        instance.setGetCurrentNetworkRequest(builderForValue.build());
        return this;
      }
      /**
       * <code>.protowire.GetCurrentNetworkRequestMessage getCurrentNetworkRequest = 1001;</code>
       */
      public Builder mergeGetCurrentNetworkRequest(Rpc.GetCurrentNetworkRequestMessage value) {
        copyOnWrite();
        instance.mergeGetCurrentNetworkRequest(value);
        return this;
      }
      /**
       * <code>.protowire.GetCurrentNetworkRequestMessage getCurrentNetworkRequest = 1001;</code>
       */
      public Builder clearGetCurrentNetworkRequest() {
        copyOnWrite();
        instance.clearGetCurrentNetworkRequest();
        return this;
      }

      /**
       * <code>.protowire.SubmitBlockRequestMessage submitBlockRequest = 1003;</code>
       */
      @java.lang.Override
      public boolean hasSubmitBlockRequest() {
        return instance.hasSubmitBlockRequest();
      }
      /**
       * <code>.protowire.SubmitBlockRequestMessage submitBlockRequest = 1003;</code>
       */
      @java.lang.Override
      public Rpc.SubmitBlockRequestMessage getSubmitBlockRequest() {
        return instance.getSubmitBlockRequest();
      }
      /**
       * <code>.protowire.SubmitBlockRequestMessage submitBlockRequest = 1003;</code>
       */
      public Builder setSubmitBlockRequest(Rpc.SubmitBlockRequestMessage value) {
        copyOnWrite();
        instance.setSubmitBlockRequest(value);
        return this;
        }
      /**
       * <code>.protowire.SubmitBlockRequestMessage submitBlockRequest = 1003;</code>
       */
      public Builder setSubmitBlockRequest(
          Rpc.SubmitBlockRequestMessage.Builder builderForValue) {
        copyOnWrite();
        instance.setSubmitBlockRequest(builderForValue.build());
        return this;
      }
      /**
       * <code>.protowire.SubmitBlockRequestMessage submitBlockRequest = 1003;</code>
       */
      public Builder mergeSubmitBlockRequest(Rpc.SubmitBlockRequestMessage value) {
        copyOnWrite();
        instance.mergeSubmitBlockRequest(value);
        return this;
      }
      /**
       * <code>.protowire.SubmitBlockRequestMessage submitBlockRequest = 1003;</code>
       */
      public Builder clearSubmitBlockRequest() {
        copyOnWrite();
        instance.clearSubmitBlockRequest();
        return this;
      }

      /**
       * <code>.protowire.GetBlockTemplateRequestMessage getBlockTemplateRequest = 1005;</code>
       */
      @java.lang.Override
      public boolean hasGetBlockTemplateRequest() {
        return instance.hasGetBlockTemplateRequest();
      }
      /**
       * <code>.protowire.GetBlockTemplateRequestMessage getBlockTemplateRequest = 1005;</code>
       */
      @java.lang.Override
      public Rpc.GetBlockTemplateRequestMessage getGetBlockTemplateRequest() {
        return instance.getGetBlockTemplateRequest();
      }
      /**
       * <code>.protowire.GetBlockTemplateRequestMessage getBlockTemplateRequest = 1005;</code>
       */
      public Builder setGetBlockTemplateRequest(Rpc.GetBlockTemplateRequestMessage value) {
        copyOnWrite();
        instance.setGetBlockTemplateRequest(value);
        return this;
        }
      /**
       * <code>.protowire.GetBlockTemplateRequestMessage getBlockTemplateRequest = 1005;</code>
       */
      public Builder setGetBlockTemplateRequest(
          Rpc.GetBlockTemplateRequestMessage.Builder builderForValue) {
        copyOnWrite();
        instance.setGetBlockTemplateRequest(builderForValue.build());
        return this;
      }
      /**
       * <code>.protowire.GetBlockTemplateRequestMessage getBlockTemplateRequest = 1005;</code>
       */
      public Builder mergeGetBlockTemplateRequest(Rpc.GetBlockTemplateRequestMessage value) {
        copyOnWrite();
        instance.mergeGetBlockTemplateRequest(value);
        return this;
      }
      /**
       * <code>.protowire.GetBlockTemplateRequestMessage getBlockTemplateRequest = 1005;</code>
       */
      public Builder clearGetBlockTemplateRequest() {
        copyOnWrite();
        instance.clearGetBlockTemplateRequest();
        return this;
      }

      /**
       * <code>.protowire.NotifyBlockAddedRequestMessage notifyBlockAddedRequest = 1007;</code>
       */
      @java.lang.Override
      public boolean hasNotifyBlockAddedRequest() {
        return instance.hasNotifyBlockAddedRequest();
      }
      /**
       * <code>.protowire.NotifyBlockAddedRequestMessage notifyBlockAddedRequest = 1007;</code>
       */
      @java.lang.Override
      public Rpc.NotifyBlockAddedRequestMessage getNotifyBlockAddedRequest() {
        return instance.getNotifyBlockAddedRequest();
      }
      /**
       * <code>.protowire.NotifyBlockAddedRequestMessage notifyBlockAddedRequest = 1007;</code>
       */
      public Builder setNotifyBlockAddedRequest(Rpc.NotifyBlockAddedRequestMessage value) {
        copyOnWrite();
        instance.setNotifyBlockAddedRequest(value);
        return this;
        }
      /**
       * <code>.protowire.NotifyBlockAddedRequestMessage notifyBlockAddedRequest = 1007;</code>
       */
      public Builder setNotifyBlockAddedRequest(
          Rpc.NotifyBlockAddedRequestMessage.Builder builderForValue) {
        copyOnWrite();
        instance.setNotifyBlockAddedRequest(builderForValue.build());
        return this;
      }
      /**
       * <code>.protowire.NotifyBlockAddedRequestMessage notifyBlockAddedRequest = 1007;</code>
       */
      public Builder mergeNotifyBlockAddedRequest(Rpc.NotifyBlockAddedRequestMessage value) {
        copyOnWrite();
        instance.mergeNotifyBlockAddedRequest(value);
        return this;
      }
      /**
       * <code>.protowire.NotifyBlockAddedRequestMessage notifyBlockAddedRequest = 1007;</code>
       */
      public Builder clearNotifyBlockAddedRequest() {
        copyOnWrite();
        instance.clearNotifyBlockAddedRequest();
        return this;
      }

      /**
       * <code>.protowire.GetPeerAddressesRequestMessage getPeerAddressesRequest = 1010;</code>
       */
      @java.lang.Override
      public boolean hasGetPeerAddressesRequest() {
        return instance.hasGetPeerAddressesRequest();
      }
      /**
       * <code>.protowire.GetPeerAddressesRequestMessage getPeerAddressesRequest = 1010;</code>
       */
      @java.lang.Override
      public Rpc.GetPeerAddressesRequestMessage getGetPeerAddressesRequest() {
        return instance.getGetPeerAddressesRequest();
      }
      /**
       * <code>.protowire.GetPeerAddressesRequestMessage getPeerAddressesRequest = 1010;</code>
       */
      public Builder setGetPeerAddressesRequest(Rpc.GetPeerAddressesRequestMessage value) {
        copyOnWrite();
        instance.setGetPeerAddressesRequest(value);
        return this;
        }
      /**
       * <code>.protowire.GetPeerAddressesRequestMessage getPeerAddressesRequest = 1010;</code>
       */
      public Builder setGetPeerAddressesRequest(
          Rpc.GetPeerAddressesRequestMessage.Builder builderForValue) {
        copyOnWrite();
        instance.setGetPeerAddressesRequest(builderForValue.build());
        return this;
      }

      /**
       * Merges value into whatever this field already holds, rather than replacing it.
       */
      public Builder mergeGetPeerAddressesRequest(Rpc.GetPeerAddressesRequestMessage value) {
        // Must run before the instance call: if it is dropped, the merge would also show up in
        // every message this builder has already built.
        copyOnWrite();
        instance.mergeGetPeerAddressesRequest(value);
        return this;
      }
      /**
       * Clearing still changes the instance, so it also copies first; a message built earlier
       * keeps the field.
       */
      public Builder clearGetPeerAddressesRequest() {  copyOnWrite();
        instance.clearGetPeerAddressesRequest();
        return this;
      }

      /**
       * Reads go straight to instance without copying. Calling has/get after build() costs no copy
       * and sees the same data as the built message.
       */
      @java.lang.Override
      public boolean hasGetSinkRequest() {
        return instance.hasGetSinkRequest();
      }
      /**
       * Delegates to instance unchanged, including what instance returns when the field is unset.
       */
      @java.lang.Override
      public Rpc.GetSinkRequestMessage getGetSinkRequest() {
        return instance.getGetSinkRequest();
      }
      /**
       * Replaces the field with value as given. Use merge to combine with an existing value
       * instead.
       */
      public Builder setGetSinkRequest(Rpc.GetSinkRequestMessage value) {
        copyOnWrite();
        instance.setGetSinkRequest(value);
        return this;
        }
      /**
       * Takes a snapshot of builderForValue at call time. Edits made to that builder afterwards do
       * not reach this request.
       */
      public Builder setGetSinkRequest(
          Rpc.GetSinkRequestMessage.Builder builderForValue) {
        // Runs before builderForValue.build(). If that build throws, this builder has already made
        // its copy, but its contents are unchanged.
        copyOnWrite();
        instance.setGetSinkRequest(builderForValue.build());
        return this;
      }
      /**
       * Same copy-then-delegate order as the other mutators. Only the instance call differs from
       * set.
       */
      public Builder mergeGetSinkRequest(Rpc.GetSinkRequestMessage value) {
        copyOnWrite();
        instance.mergeGetSinkRequest(value);
        return this;
      }
      /**
       * Also copies before clearing, so earlier built messages are not affected.
       */
      public Builder clearGetSinkRequest() {  copyOnWrite();
        instance.clearGetSinkRequest();
        return this;
      }

      /**
       * Read-only, like the other has/get pairs: no copy is made.
       */
      @java.lang.Override
      public boolean hasGetMempoolEntryRequest() {
        return instance.hasGetMempoolEntryRequest();
      }
      @java.lang.Override
      public Rpc.GetMempoolEntryRequestMessage getGetMempoolEntryRequest() {
        return instance.getGetMempoolEntryRequest();
      }
      public Builder setGetMempoolEntryRequest(Rpc.GetMempoolEntryRequestMessage value) {
        copyOnWrite();
        instance.setGetMempoolEntryRequest(value);
        return this;
        }
      /**
       * Builder overload: the value is fixed by build() here, not when this request is built.
       */
      public Builder setGetMempoolEntryRequest(
          Rpc.GetMempoolEntryRequestMessage.Builder builderForValue) {
        copyOnWrite();
        instance.setGetMempoolEntryRequest(builderForValue.build());
        return this;
      }
      public Builder mergeGetMempoolEntryRequest(Rpc.GetMempoolEntryRequestMessage value) {
        copyOnWrite();
        instance.mergeGetMempoolEntryRequest(value);
        return this;
      }
      public Builder clearGetMempoolEntryRequest() {  copyOnWrite();
        instance.clearGetMempoolEntryRequest();
        return this;
      }

      @java.lang.Override
      public boolean hasGetConnectedPeerInfoRequest() {
        return instance.hasGetConnectedPeerInfoRequest();
      }
      @java.lang.Override
      public Rpc.GetConnectedPeerInfoRequestMessage getGetConnectedPeerInfoRequest() {
        return instance.getGetConnectedPeerInfoRequest();
      }
      /**
       * Plain setter: the given message is passed on to instance as is.
       */
      public Builder setGetConnectedPeerInfoRequest(Rpc.GetConnectedPeerInfoRequestMessage value) {
        copyOnWrite();
        instance.setGetConnectedPeerInfoRequest(value);
        return this;
        }
      /**
       * Snapshot of builderForValue at call time; later edits to it do not carry over.
       */
      public Builder setGetConnectedPeerInfoRequest(
          Rpc.GetConnectedPeerInfoRequestMessage.Builder builderForValue) {
        copyOnWrite();
        instance.setGetConnectedPeerInfoRequest(builderForValue.build());
        return this;
      }
      /**
       * Merges into the current value instead of replacing it.
       */
      public Builder mergeGetConnectedPeerInfoRequest(Rpc.GetConnectedPeerInfoRequestMessage value) {
        copyOnWrite();
        instance.mergeGetConnectedPeerInfoRequest(value);
        return this;
      }
      /**
       * Copies first, so a message built earlier keeps this field.
       */
      public Builder clearGetConnectedPeerInfoRequest() {  copyOnWrite();
        instance.clearGetConnectedPeerInfoRequest();
        return this;
      }

      @java.lang.Override
      public boolean hasAddPeerRequest() {
        return instance.hasAddPeerRequest();
      }
      @java.lang.Override
      public Rpc.AddPeerRequestMessage getAddPeerRequest() {
        return instance.getAddPeerRequest();
      }
      /**
       * Same copy-then-delegate pattern as every other setter in this builder.
       */
      public Builder setAddPeerRequest(Rpc.AddPeerRequestMessage value) {
        copyOnWrite();
        instance.setAddPeerRequest(value);
        return this;
        }
      /**
       * Passes builderForValue.build(), so only the state at this moment is stored.
       */
      public Builder setAddPeerRequest(
          Rpc.AddPeerRequestMessage.Builder builderForValue) {
        copyOnWrite();
        instance.setAddPeerRequest(builderForValue.build());
        return this;
      }
      public Builder mergeAddPeerRequest(Rpc.AddPeerRequestMessage value) {
        copyOnWrite();
        instance.mergeAddPeerRequest(value);
        return this;
      }
      public Builder clearAddPeerRequest() {  copyOnWrite();
        instance.clearAddPeerRequest();
        return this;
      }

      @java.lang.Override
      public boolean hasSubmitTransactionRequest() {
        return instance.hasSubmitTransactionRequest();
      }
      @java.lang.Override
      public Rpc.SubmitTransactionRequestMessage getSubmitTransactionRequest() {
        return instance.getSubmitTransactionRequest();
      }
      /**
       * Copies before delegating; leaving the copy out would change previously built messages too.
       */
      public Builder setSubmitTransactionRequest(Rpc.SubmitTransactionRequestMessage value) {
        copyOnWrite();
        instance.setSubmitTransactionRequest(value);
        return this;
        }
      /**
       * Snapshot of builderForValue at call time.
       */
      public Builder setSubmitTransactionRequest(
          Rpc.SubmitTransactionRequestMessage.Builder builderForValue) {
        copyOnWrite();
        instance.setSubmitTransactionRequest(builderForValue.build());
        return this;
      }
      public Builder mergeSubmitTransactionRequest(Rpc.SubmitTransactionRequestMessage value) {
        copyOnWrite();
        instance.mergeSubmitTransactionRequest(value);
        return this;
      }
      public Builder clearSubmitTransactionRequest() {  copyOnWrite();
        instance.clearSubmitTransactionRequest();
        return this;
      }

      @java.lang.Override
      public boolean hasNotifyVirtualChainChangedRequest() {
        return instance.hasNotifyVirtualChainChangedRequest();
      }
      @java.lang.Override
      public Rpc.NotifyVirtualChainChangedRequestMessage getNotifyVirtualChainChangedRequest() {
        return instance.getNotifyVirtualChainChangedRequest();
      }
      /**
       * Copies before delegating, as all mutators here do.
       */
      public Builder setNotifyVirtualChainChangedRequest(Rpc.NotifyVirtualChainChangedRequestMessage value) {
        copyOnWrite();
        instance.setNotifyVirtualChainChangedRequest(value);
        return this;
        }
      /**
       * Later edits to builderForValue are not seen; build() fixes the value now.
       */
      public Builder setNotifyVirtualChainChangedRequest(
          Rpc.NotifyVirtualChainChangedRequestMessage.Builder builderForValue) {
        copyOnWrite();
        instance.setNotifyVirtualChainChangedRequest(builderForValue.build());
        return this;
      }
      public Builder mergeNotifyVirtualChainChangedRequest(Rpc.NotifyVirtualChainChangedRequestMessage value) {
        copyOnWrite();
        instance.mergeNotifyVirtualChainChangedRequest(value);
        return this;
      }
      public Builder clearNotifyVirtualChainChangedRequest() {  copyOnWrite();
        instance.clearNotifyVirtualChainChangedRequest();
        return this;
      }

      @java.lang.Override
      public boolean hasGetBlockRequest() {
        return instance.hasGetBlockRequest();
      }
      @java.lang.Override
      public Rpc.GetBlockRequestMessage getGetBlockRequest() {
        return instance.getGetBlockRequest();
      }
      public Builder setGetBlockRequest(Rpc.GetBlockRequestMessage value) {
        copyOnWrite();
        instance.setGetBlockRequest(value);
        return this;
        }
      /**
       * build() is called after copyOnWrite(). A failing build leaves this request's contents
       * unchanged.
       */
      public Builder setGetBlockRequest(
          Rpc.GetBlockRequestMessage.Builder builderForValue) {
        copyOnWrite();
        instance.setGetBlockRequest(builderForValue.build());
        return this;
      }
      public Builder mergeGetBlockRequest(Rpc.GetBlockRequestMessage value) {
        copyOnWrite();
        instance.mergeGetBlockRequest(value);
        return this;
      }
      public Builder clearGetBlockRequest() {  copyOnWrite();
        instance.clearGetBlockRequest();
        return this;
      }

      @java.lang.Override
      public boolean hasGetSubnetworkRequest() {
        return instance.hasGetSubnetworkRequest();
      }
      @java.lang.Override
      public Rpc.GetSubnetworkRequestMessage getGetSubnetworkRequest() {
        return instance.getGetSubnetworkRequest();
      }
      public Builder setGetSubnetworkRequest(Rpc.GetSubnetworkRequestMessage value) {
        copyOnWrite();
        instance.setGetSubnetworkRequest(value);
        return this;
        }
      /**
       * The builder overload stores the result of build(), not the builder itself.
       */
      public Builder setGetSubnetworkRequest(
          Rpc.GetSubnetworkRequestMessage.Builder builderForValue) {
        copyOnWrite();
        instance.setGetSubnetworkRequest(builderForValue.build());
        return this;
      }
      public Builder mergeGetSubnetworkRequest(Rpc.GetSubnetworkRequestMessage value) {
        copyOnWrite();
        instance.mergeGetSubnetworkRequest(value);
        return this;
      }
      public Builder clearGetSubnetworkRequest() {  copyOnWrite();
        instance.clearGetSubnetworkRequest();
        return this;
      }

      @java.lang.Override
      public boolean hasGetVirtualChainFromBlockRequest() {
        return instance.hasGetVirtualChainFromBlockRequest();
      }
      @java.lang.Override
      public Rpc.GetVirtualChainFromBlockRequestMessage getGetVirtualChainFromBlockRequest() {
        return instance.getGetVirtualChainFromBlockRequest();
      }
      public Builder setGetVirtualChainFromBlockRequest(Rpc.GetVirtualChainFromBlockRequestMessage value) {
        copyOnWrite();
        instance.setGetVirtualChainFromBlockRequest(value);
        return this;
        }
      /**
       * Snapshot of builderForValue; later edits to it do not reach this request.
       */
      public Builder setGetVirtualChainFromBlockRequest(
          Rpc.GetVirtualChainFromBlockRequestMessage.Builder builderForValue) {
        copyOnWrite();
        instance.setGetVirtualChainFromBlockRequest(builderForValue.build());
        return this;
      }
      public Builder mergeGetVirtualChainFromBlockRequest(Rpc.GetVirtualChainFromBlockRequestMessage value) {
        copyOnWrite();
        instance.mergeGetVirtualChainFromBlockRequest(value);
        return this;
      }
      public Builder clearGetVirtualChainFromBlockRequest() {  copyOnWrite();
        instance.clearGetVirtualChainFromBlockRequest();
        return this;
      }

      @java.lang.Override
      public boolean hasGetBlocksRequest() {
        return instance.hasGetBlocksRequest();
      }
      @java.lang.Override
      public Rpc.GetBlocksRequestMessage getGetBlocksRequest() {
        return instance.getGetBlocksRequest();
      }
      public Builder setGetBlocksRequest(Rpc.GetBlocksRequestMessage value) {
        copyOnWrite();
        instance.setGetBlocksRequest(value);
        return this;
        }
      /**
       * The value is fixed at call time through build().
       */
      public Builder setGetBlocksRequest(
          Rpc.GetBlocksRequestMessage.Builder builderForValue) {
        copyOnWrite();
        instance.setGetBlocksRequest(builderForValue.build());
        return this;
      }
      public Builder mergeGetBlocksRequest(Rpc.GetBlocksRequestMessage value) {
        copyOnWrite();
        instance.mergeGetBlocksRequest(value);
        return this;
      }
      public Builder clearGetBlocksRequest() {  copyOnWrite();
        instance.clearGetBlocksRequest();
        return this;
      }

      @java.lang.Override
      public boolean hasGetBlockCountRequest() {
        return instance.hasGetBlockCountRequest();
      }
      @java.lang.Override
      public Rpc.GetBlockCountRequestMessage getGetBlockCountRequest() {
        return instance.getGetBlockCountRequest();
      }
      public Builder setGetBlockCountRequest(Rpc.GetBlockCountRequestMessage value) {
        copyOnWrite();
        instance.setGetBlockCountRequest(value);
        return this;
        }
      /**
       * Snapshot of builderForValue at call time.
       */
      public Builder setGetBlockCountRequest(
          Rpc.GetBlockCountRequestMessage.Builder builderForValue) {
        copyOnWrite();
        instance.setGetBlockCountRequest(builderForValue.build());
        return this;
      }
      public Builder mergeGetBlockCountRequest(Rpc.GetBlockCountRequestMessage value) {
        copyOnWrite();
        instance.mergeGetBlockCountRequest(value);
        return this;
      }
      public Builder clearGetBlockCountRequest() {  copyOnWrite();
        instance.clearGetBlockCountRequest();
        return this;
      }

      @java.lang.Override
      public boolean hasGetBlockDagInfoRequest() {
        return instance.hasGetBlockDagInfoRequest();
      }
      @java.lang.Override
      public Rpc.GetBlockDagInfoRequestMessage getGetBlockDagInfoRequest() {
        return instance.getGetBlockDagInfoRequest();
      }
      public Builder setGetBlockDagInfoRequest(Rpc.GetBlockDagInfoRequestMessage value) {
        copyOnWrite();
        instance.setGetBlockDagInfoRequest(value);
        return this;
        }
      /**
       * Snapshot of builderForValue at call time.
       */
      public Builder setGetBlockDagInfoRequest(
          Rpc.GetBlockDagInfoRequestMessage.Builder builderForValue) {
        copyOnWrite();
        instance.setGetBlockDagInfoRequest(builderForValue.build());
        return this;
      }
      public Builder mergeGetBlockDagInfoRequest(Rpc.GetBlockDagInfoRequestMessage value) {
        copyOnWrite();
        instance.mergeGetBlockDagInfoRequest(value);
        return this;
      }
      public Builder clearGetBlockDagInfoRequest() {  copyOnWrite();
        instance.clearGetBlockDagInfoRequest();
        return this;
      }

      @java.lang.Override
      public boolean hasResolveFinalityConflictRequest() {
        return instance.hasResolveFinalityConflictRequest();
      }
      @java.lang.Override
      public Rpc.ResolveFinalityConflictRequestMessage getResolveFinalityConflictRequest() {
        return instance.getResolveFinalityConflictRequest();
      }
      public Builder setResolveFinalityConflictRequest(Rpc.ResolveFinalityConflictRequestMessage value) {
        copyOnWrite();
        instance.setResolveFinalityConflictRequest(value);
        return this;
        }
      /**
       * Snapshot of builderForValue at call time.
       */
      public Builder setResolveFinalityConflictRequest(
          Rpc.ResolveFinalityConflictRequestMessage.Builder builderForValue) {
        copyOnWrite();
        instance.setResolveFinalityConflictRequest(builderForValue.build());
        return this;
      }
      public Builder mergeResolveFinalityConflictRequest(Rpc.ResolveFinalityConflictRequestMessage value) {
        copyOnWrite();
        instance.mergeResolveFinalityConflictRequest(value);
        return this;
      }
      public Builder clearResolveFinalityConflictRequest() {  copyOnWrite();
        instance.clearResolveFinalityConflictRequest();
        return this;
      }

      @java.lang.Override
      public boolean hasNotifyFinalityConflictRequest() {
        return instance.hasNotifyFinalityConflictRequest();
      }
      @java.lang.Override
      public Rpc.NotifyFinalityConflictRequestMessage getNotifyFinalityConflictRequest() {
        return instance.getNotifyFinalityConflictRequest();
      }
      public Builder setNotifyFinalityConflictRequest(Rpc.NotifyFinalityConflictRequestMessage value) {
        copyOnWrite();
        instance.setNotifyFinalityConflictRequest(value);
        return this;
        }
      /**
       * Snapshot of builderForValue at call time.
       */
      public Builder setNotifyFinalityConflictRequest(
          Rpc.NotifyFinalityConflictRequestMessage.Builder builderForValue) {
        copyOnWrite();
        instance.setNotifyFinalityConflictRequest(builderForValue.build());
        return this;
      }
      public Builder mergeNotifyFinalityConflictRequest(Rpc.NotifyFinalityConflictRequestMessage value) {
        copyOnWrite();
        instance.mergeNotifyFinalityConflictRequest(value);
        return this;
      }
      public Builder clearNotifyFinalityConflictRequest() {  copyOnWrite();
        instance.clearNotifyFinalityConflictRequest();
        return this;
      }

      @java.lang.Override
      public boolean hasGetMempoolEntriesRequest() {
        return instance.hasGetMempoolEntriesRequest();
      }
      @java.lang.Override
      public Rpc.GetMempoolEntriesRequestMessage getGetMempoolEntriesRequest() {
        return instance.getGetMempoolEntriesRequest();
      }
      public Builder setGetMempoolEntriesRequest(Rpc.GetMempoolEntriesRequestMessage value) {
        copyOnWrite();
        instance.setGetMempoolEntriesRequest(value);
        return this;
        }
      /**
       * Snapshot of builderForValue at call time.
       */
      public Builder setGetMempoolEntriesRequest(
          Rpc.GetMempoolEntriesRequestMessage.Builder builderForValue) {
        copyOnWrite();
        instance.setGetMempoolEntriesRequest(builderForValue.build());
        return this;
      }
      public Builder mergeGetMempoolEntriesRequest(Rpc.GetMempoolEntriesRequestMessage value) {
        copyOnWrite();
        instance.mergeGetMempoolEntriesRequest(value);
        return this;
      }
      public Builder clearGetMempoolEntriesRequest() {  copyOnWrite();
        instance.clearGetMempoolEntriesRequest();
        return this;
      }

      @java.lang.Override
      public boolean hasShutdownRequest() {
        return instance.hasShutdownRequest();
      }
      @java.lang.Override
      public Rpc.ShutdownRequestMessage getShutdownRequest() {
        return instance.getShutdownRequest();
      }
      public Builder setShutdownRequest(Rpc.ShutdownRequestMessage value) {
        copyOnWrite();
        instance.setShutdownRequest(value);
        return this;
        }
      /**
       * Snapshot of builderForValue at call time.
       */
      public Builder setShutdownRequest(
          Rpc.ShutdownRequestMessage.Builder builderForValue) {
        copyOnWrite();
        instance.setShutdownRequest(builderForValue.build());
        return this;
      }
      public Builder mergeShutdownRequest(Rpc.ShutdownRequestMessage value) {
        copyOnWrite();
        instance.mergeShutdownRequest(value);
        return this;
      }
      public Builder clearShutdownRequest() {  copyOnWrite();
        instance.clearShutdownRequest();
        return this;
      }

      @java.lang.Override
      public boolean hasGetHeadersRequest() {
        return instance.hasGetHeadersRequest();
      }
      @java.lang.Override
      public Rpc.GetHeadersRequestMessage getGetHeadersRequest() {
        return instance.getGetHeadersRequest();
      }
      public Builder setGetHeadersRequest(Rpc.GetHeadersRequestMessage value) {
        copyOnWrite();
        instance.setGetHeadersRequest(value);
        return this;
        }
      /**
       * Snapshot of builderForValue at call time.
       */
      public Builder setGetHeadersRequest(
          Rpc.GetHeadersRequestMessage.Builder builderForValue) {
        copyOnWrite();
        instance.setGetHeadersRequest(builderForValue.build());
        return this;
      }
      public Builder mergeGetHeadersRequest(Rpc.GetHeadersRequestMessage value) {
        copyOnWrite();
        instance.mergeGetHeadersRequest(value);
        return this;
      }
      public Builder clearGetHeadersRequest() {  copyOnWrite();
        instance.clearGetHeadersRequest();
        return this;
      }

      @java.lang.Override
      public boolean hasNotifyUtxosChangedRequest() {
        return instance.hasNotifyUtxosChangedRequest();
      }
      @java.lang.Override
      public Rpc.NotifyUtxosChangedRequestMessage getNotifyUtxosChangedRequest() {
        return instance.getNotifyUtxosChangedRequest();
      }
      /**
       * Copies before delegating, so messages already built stay as they were.
       */
      public Builder setNotifyUtxosChangedRequest(Rpc.NotifyUtxosChangedRequestMessage value) {
        copyOnWrite();
        instance.setNotifyUtxosChangedRequest(value);
        return this;
        }
      /**
       * Stores builderForValue.build() from this moment; later edits to that builder are not seen.
       */
      public Builder setNotifyUtxosChangedRequest(
          Rpc.NotifyUtxosChangedRequestMessage.Builder builderForValue) {
        copyOnWrite();
        instance.setNotifyUtxosChangedRequest(builderForValue.build());
        return this;
      }

            /**
             * Unlike set, merge combines value with whatever the field already holds, following
             * protobuf merge rules, rather than replacing it outright. Use set when the previous
             * contents must not survive.
             */
            public Builder mergeNotifyUtxosChangedRequest(Rpc.NotifyUtxosChangedRequestMessage value) {
                // This must run before any write to instance. The wrapped message may already have
                // been handed out by build(), and copyOnWrite gives this builder its own copy
                // first so that a message someone else holds never changes under them. Without
                // this call, a later set, merge or clear would visibly alter messages that were
                // already built.
                copyOnWrite();
                instance.mergeNotifyUtxosChangedRequest(value);
                return this;
            }

            /**
             * Clearing is a mutation, so it copies first like every other writer. Under protobuf
             * semantics the field returns to its unset state, and the matching has method then
             * reports false.
             */
            public Builder clearNotifyUtxosChangedRequest() {
                copyOnWrite();
                instance.clearNotifyUtxosChangedRequest();
                return this;
            }

            /**
             * Reads skip copyOnWrite because they change nothing. They report the wrapped instance
             * as it stands after the last mutation made through this builder.
             */
            @Override
            public boolean hasGetUtxosByAddressesRequest() {
                // Use the has method to tell an unset field from one set to an empty message.
                // Under protobuf conventions, the get method returns a default instance for an
                // unset message field, so its result alone cannot make that distinction.
                return instance.hasGetUtxosByAddressesRequest();
            }

            /**
             * This getter comes from KaspadRequestOrBuilder. Code typed to that interface can
             * inspect a request that is still under construction without building it first.
             */
            @Override
            public Rpc.GetUtxosByAddressesRequestMessage getGetUtxosByAddressesRequest() {
                return instance.getGetUtxosByAddressesRequest();
            }

            /**
             * Takes a finished message. The overload that takes a builder builds it first and then
             * follows this same path.
             */
            public Builder setGetUtxosByAddressesRequest(Rpc.GetUtxosByAddressesRequestMessage value) {
                copyOnWrite();
                instance.setGetUtxosByAddressesRequest(value);
                return this;
            }

            public Builder setGetUtxosByAddressesRequest(
                    Rpc.GetUtxosByAddressesRequestMessage.Builder builderForValue) {
                copyOnWrite();
                // Calling build() here freezes the nested builder's current state into a message.
                // Changes made to builderForValue after this call do not reach this request. Call
                // the setter again to pick them up.
                instance.setGetUtxosByAddressesRequest(builderForValue.build());
                return this;
            }

            public Builder mergeGetUtxosByAddressesRequest(Rpc.GetUtxosByAddressesRequestMessage value) {
                copyOnWrite();
                instance.mergeGetUtxosByAddressesRequest(value);
                return this;
            }

            public Builder clearGetUtxosByAddressesRequest() {
                copyOnWrite();
                instance.clearGetUtxosByAddressesRequest();
                return this;
            }

            @Override
            public boolean hasGetSinkBlueScoreRequest() {
                return instance.hasGetSinkBlueScoreRequest();
            }

            @Override
            public Rpc.GetSinkBlueScoreRequestMessage getGetSinkBlueScoreRequest() {
                return instance.getGetSinkBlueScoreRequest();
            }

            public Builder setGetSinkBlueScoreRequest(Rpc.GetSinkBlueScoreRequestMessage value) {
                copyOnWrite();
                instance.setGetSinkBlueScoreRequest(value);
                return this;
            }

            public Builder setGetSinkBlueScoreRequest(
                    Rpc.GetSinkBlueScoreRequestMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setGetSinkBlueScoreRequest(builderForValue.build());
                return this;
            }

            public Builder mergeGetSinkBlueScoreRequest(Rpc.GetSinkBlueScoreRequestMessage value) {
                copyOnWrite();
                instance.mergeGetSinkBlueScoreRequest(value);
                return this;
            }

            public Builder clearGetSinkBlueScoreRequest() {
                copyOnWrite();
                instance.clearGetSinkBlueScoreRequest();
                return this;
            }

            @Override
            public boolean hasNotifySinkBlueScoreChangedRequest() {
                return instance.hasNotifySinkBlueScoreChangedRequest();
            }

            @Override
            public Rpc.NotifySinkBlueScoreChangedRequestMessage getNotifySinkBlueScoreChangedRequest() {
                return instance.getNotifySinkBlueScoreChangedRequest();
            }

            public Builder setNotifySinkBlueScoreChangedRequest(Rpc.NotifySinkBlueScoreChangedRequestMessage value) {
                copyOnWrite();
                instance.setNotifySinkBlueScoreChangedRequest(value);
                return this;
            }

            public Builder setNotifySinkBlueScoreChangedRequest(
                    Rpc.NotifySinkBlueScoreChangedRequestMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setNotifySinkBlueScoreChangedRequest(builderForValue.build());
                return this;
            }

            public Builder mergeNotifySinkBlueScoreChangedRequest(Rpc.NotifySinkBlueScoreChangedRequestMessage value) {
                copyOnWrite();
                instance.mergeNotifySinkBlueScoreChangedRequest(value);
                return this;
            }

            public Builder clearNotifySinkBlueScoreChangedRequest() {
                copyOnWrite();
                instance.clearNotifySinkBlueScoreChangedRequest();
                return this;
            }

            @Override
            public boolean hasBanRequest() {
                return instance.hasBanRequest();
            }

            @Override
            public Rpc.BanRequestMessage getBanRequest() {
                return instance.getBanRequest();
            }

            public Builder setBanRequest(Rpc.BanRequestMessage value) {
                copyOnWrite();
                instance.setBanRequest(value);
                return this;
            }

            public Builder setBanRequest(
                    Rpc.BanRequestMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setBanRequest(builderForValue.build());
                return this;
            }

            public Builder mergeBanRequest(Rpc.BanRequestMessage value) {
                copyOnWrite();
                instance.mergeBanRequest(value);
                return this;
            }

            public Builder clearBanRequest() {
                copyOnWrite();
                instance.clearBanRequest();
                return this;
            }

            @Override
            public boolean hasUnbanRequest() {
                return instance.hasUnbanRequest();
            }

            @Override
            public Rpc.UnbanRequestMessage getUnbanRequest() {
                return instance.getUnbanRequest();
            }

            public Builder setUnbanRequest(Rpc.UnbanRequestMessage value) {
                copyOnWrite();
                instance.setUnbanRequest(value);
                return this;
            }

            public Builder setUnbanRequest(
                    Rpc.UnbanRequestMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setUnbanRequest(builderForValue.build());
                return this;
            }

            public Builder mergeUnbanRequest(Rpc.UnbanRequestMessage value) {
                copyOnWrite();
                instance.mergeUnbanRequest(value);
                return this;
            }

            public Builder clearUnbanRequest() {
                copyOnWrite();
                instance.clearUnbanRequest();
                return this;
            }

            @Override
            public boolean hasGetInfoRequest() {
                return instance.hasGetInfoRequest();
            }

            @Override
            public Rpc.GetInfoRequestMessage getGetInfoRequest() {
                return instance.getGetInfoRequest();
            }

            public Builder setGetInfoRequest(Rpc.GetInfoRequestMessage value) {
                copyOnWrite();
                instance.setGetInfoRequest(value);
                return this;
            }

            public Builder setGetInfoRequest(
                    Rpc.GetInfoRequestMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setGetInfoRequest(builderForValue.build());
                return this;
            }

            public Builder mergeGetInfoRequest(Rpc.GetInfoRequestMessage value) {
                copyOnWrite();
                instance.mergeGetInfoRequest(value);
                return this;
            }

            public Builder clearGetInfoRequest() {
                copyOnWrite();
                instance.clearGetInfoRequest();
                return this;
            }

            @Override
            public boolean hasStopNotifyingUtxosChangedRequest() {
                return instance.hasStopNotifyingUtxosChangedRequest();
            }

            @Override
            public Rpc.StopNotifyingUtxosChangedRequestMessage getStopNotifyingUtxosChangedRequest() {
                return instance.getStopNotifyingUtxosChangedRequest();
            }

            public Builder setStopNotifyingUtxosChangedRequest(Rpc.StopNotifyingUtxosChangedRequestMessage value) {
                copyOnWrite();
                instance.setStopNotifyingUtxosChangedRequest(value);
                return this;
            }

            public Builder setStopNotifyingUtxosChangedRequest(
                    Rpc.StopNotifyingUtxosChangedRequestMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setStopNotifyingUtxosChangedRequest(builderForValue.build());
                return this;
            }

            public Builder mergeStopNotifyingUtxosChangedRequest(Rpc.StopNotifyingUtxosChangedRequestMessage value) {
                copyOnWrite();
                instance.mergeStopNotifyingUtxosChangedRequest(value);
                return this;
            }

            public Builder clearStopNotifyingUtxosChangedRequest() {
                copyOnWrite();
                instance.clearStopNotifyingUtxosChangedRequest();
                return this;
            }

            @Override
            public boolean hasNotifyPruningPointUtxoSetOverrideRequest() {
                return instance.hasNotifyPruningPointUtxoSetOverrideRequest();
            }

            @Override
            public Rpc.NotifyPruningPointUtxoSetOverrideRequestMessage getNotifyPruningPointUtxoSetOverrideRequest() {
                return instance.getNotifyPruningPointUtxoSetOverrideRequest();
            }

            public Builder setNotifyPruningPointUtxoSetOverrideRequest(Rpc.NotifyPruningPointUtxoSetOverrideRequestMessage value) {
                copyOnWrite();
                instance.setNotifyPruningPointUtxoSetOverrideRequest(value);
                return this;
            }

            public Builder setNotifyPruningPointUtxoSetOverrideRequest(
                    Rpc.NotifyPruningPointUtxoSetOverrideRequestMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setNotifyPruningPointUtxoSetOverrideRequest(builderForValue.build());
                return this;
            }

            public Builder mergeNotifyPruningPointUtxoSetOverrideRequest(Rpc.NotifyPruningPointUtxoSetOverrideRequestMessage value) {
                copyOnWrite();
                instance.mergeNotifyPruningPointUtxoSetOverrideRequest(value);
                return this;
            }

            public Builder clearNotifyPruningPointUtxoSetOverrideRequest() {
                copyOnWrite();
                instance.clearNotifyPruningPointUtxoSetOverrideRequest();
                return this;
            }

            @Override
            public boolean hasStopNotifyingPruningPointUtxoSetOverrideRequest() {
                return instance.hasStopNotifyingPruningPointUtxoSetOverrideRequest();
            }

            @Override
            public Rpc.StopNotifyingPruningPointUtxoSetOverrideRequestMessage getStopNotifyingPruningPointUtxoSetOverrideRequest() {
                return instance.getStopNotifyingPruningPointUtxoSetOverrideRequest();
            }

            public Builder setStopNotifyingPruningPointUtxoSetOverrideRequest(Rpc.StopNotifyingPruningPointUtxoSetOverrideRequestMessage value) {
                copyOnWrite();
                instance.setStopNotifyingPruningPointUtxoSetOverrideRequest(value);
                return this;
            }

            public Builder setStopNotifyingPruningPointUtxoSetOverrideRequest(
                    Rpc.StopNotifyingPruningPointUtxoSetOverrideRequestMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setStopNotifyingPruningPointUtxoSetOverrideRequest(builderForValue.build());
                return this;
            }

            public Builder mergeStopNotifyingPruningPointUtxoSetOverrideRequest(Rpc.StopNotifyingPruningPointUtxoSetOverrideRequestMessage value) {
                copyOnWrite();
                instance.mergeStopNotifyingPruningPointUtxoSetOverrideRequest(value);
                return this;
            }

            public Builder clearStopNotifyingPruningPointUtxoSetOverrideRequest() {
                copyOnWrite();
                instance.clearStopNotifyingPruningPointUtxoSetOverrideRequest();
                return this;
            }

            @Override
            public boolean hasEstimateNetworkHashesPerSecondRequest() {
                return instance.hasEstimateNetworkHashesPerSecondRequest();
            }

            @Override
            public Rpc.EstimateNetworkHashesPerSecondRequestMessage getEstimateNetworkHashesPerSecondRequest() {
                return instance.getEstimateNetworkHashesPerSecondRequest();
            }

            public Builder setEstimateNetworkHashesPerSecondRequest(Rpc.EstimateNetworkHashesPerSecondRequestMessage value) {
                copyOnWrite();
                instance.setEstimateNetworkHashesPerSecondRequest(value);
                return this;
            }

            public Builder setEstimateNetworkHashesPerSecondRequest(
                    Rpc.EstimateNetworkHashesPerSecondRequestMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setEstimateNetworkHashesPerSecondRequest(builderForValue.build());
                return this;
            }

            public Builder mergeEstimateNetworkHashesPerSecondRequest(Rpc.EstimateNetworkHashesPerSecondRequestMessage value) {
                copyOnWrite();
                instance.mergeEstimateNetworkHashesPerSecondRequest(value);
                return this;
            }

            public Builder clearEstimateNetworkHashesPerSecondRequest() {
                copyOnWrite();
                instance.clearEstimateNetworkHashesPerSecondRequest();
                return this;
            }

            @Override
            public boolean hasNotifyVirtualDaaScoreChangedRequest() {
                return instance.hasNotifyVirtualDaaScoreChangedRequest();
            }

            @Override
            public Rpc.NotifyVirtualDaaScoreChangedRequestMessage getNotifyVirtualDaaScoreChangedRequest() {
                return instance.getNotifyVirtualDaaScoreChangedRequest();
            }

            public Builder setNotifyVirtualDaaScoreChangedRequest(Rpc.NotifyVirtualDaaScoreChangedRequestMessage value) {
                copyOnWrite();
                instance.setNotifyVirtualDaaScoreChangedRequest(value);
                return this;
            }

            public Builder setNotifyVirtualDaaScoreChangedRequest(
                    Rpc.NotifyVirtualDaaScoreChangedRequestMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setNotifyVirtualDaaScoreChangedRequest(builderForValue.build());
                return this;
            }

            public Builder mergeNotifyVirtualDaaScoreChangedRequest(Rpc.NotifyVirtualDaaScoreChangedRequestMessage value) {
                copyOnWrite();
                instance.mergeNotifyVirtualDaaScoreChangedRequest(value);
                return this;
            }

            public Builder clearNotifyVirtualDaaScoreChangedRequest() {
                copyOnWrite();
                instance.clearNotifyVirtualDaaScoreChangedRequest();
                return this;
            }

            @Override
            public boolean hasGetBalanceByAddressRequest() {
                return instance.hasGetBalanceByAddressRequest();
            }

            @Override
            public Rpc.GetBalanceByAddressRequestMessage getGetBalanceByAddressRequest() {
                return instance.getGetBalanceByAddressRequest();
            }

            public Builder setGetBalanceByAddressRequest(Rpc.GetBalanceByAddressRequestMessage value) {
                copyOnWrite();
                instance.setGetBalanceByAddressRequest(value);
                return this;
            }

            public Builder setGetBalanceByAddressRequest(
                    Rpc.GetBalanceByAddressRequestMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setGetBalanceByAddressRequest(builderForValue.build());
                return this;
            }

            public Builder mergeGetBalanceByAddressRequest(Rpc.GetBalanceByAddressRequestMessage value) {
                copyOnWrite();
                instance.mergeGetBalanceByAddressRequest(value);
                return this;
            }

            public Builder clearGetBalanceByAddressRequest() {
                copyOnWrite();
                instance.clearGetBalanceByAddressRequest();
                return this;
            }

            @Override
            public boolean hasGetBalancesByAddressesRequest() {
                return instance.hasGetBalancesByAddressesRequest();
            }

            @Override
            public Rpc.GetBalancesByAddressesRequestMessage getGetBalancesByAddressesRequest() {
                return instance.getGetBalancesByAddressesRequest();
            }

            public Builder setGetBalancesByAddressesRequest(Rpc.GetBalancesByAddressesRequestMessage value) {
                copyOnWrite();
                instance.setGetBalancesByAddressesRequest(value);
                return this;
            }

            public Builder setGetBalancesByAddressesRequest(
                    Rpc.GetBalancesByAddressesRequestMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setGetBalancesByAddressesRequest(builderForValue.build());
                return this;
            }

            public Builder mergeGetBalancesByAddressesRequest(Rpc.GetBalancesByAddressesRequestMessage value) {
                copyOnWrite();
                instance.mergeGetBalancesByAddressesRequest(value);
                return this;
            }

            public Builder clearGetBalancesByAddressesRequest() {
                copyOnWrite();
                instance.clearGetBalancesByAddressesRequest();
                return this;
            }

            @Override
            public boolean hasNotifyNewBlockTemplateRequest() {
                return instance.hasNotifyNewBlockTemplateRequest();
            }

            @Override
            public Rpc.NotifyNewBlockTemplateRequestMessage getNotifyNewBlockTemplateRequest() {
                return instance.getNotifyNewBlockTemplateRequest();
            }

            public Builder setNotifyNewBlockTemplateRequest(Rpc.NotifyNewBlockTemplateRequestMessage value) {
                copyOnWrite();
                instance.setNotifyNewBlockTemplateRequest(value);
                return this;
            }

            public Builder setNotifyNewBlockTemplateRequest(
                    Rpc.NotifyNewBlockTemplateRequestMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setNotifyNewBlockTemplateRequest(builderForValue.build());
                return this;
            }

            public Builder mergeNotifyNewBlockTemplateRequest(Rpc.NotifyNewBlockTemplateRequestMessage value) {
                copyOnWrite();
                instance.mergeNotifyNewBlockTemplateRequest(value);
                return this;
            }

            public Builder clearNotifyNewBlockTemplateRequest() {
                copyOnWrite();
                instance.clearNotifyNewBlockTemplateRequest();
                return this;
            }

            @Override
            public boolean hasGetMempoolEntriesByAddressesRequest() {
                return instance.hasGetMempoolEntriesByAddressesRequest();
            }

            @Override
            public Rpc.GetMempoolEntriesByAddressesRequestMessage getGetMempoolEntriesByAddressesRequest() {
                return instance.getGetMempoolEntriesByAddressesRequest();
            }

            public Builder setGetMempoolEntriesByAddressesRequest(Rpc.GetMempoolEntriesByAddressesRequestMessage value) {
                copyOnWrite();
                instance.setGetMempoolEntriesByAddressesRequest(value);
                return this;
            }

            public Builder setGetMempoolEntriesByAddressesRequest(
                    Rpc.GetMempoolEntriesByAddressesRequestMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setGetMempoolEntriesByAddressesRequest(builderForValue.build());
                return this;
            }

            public Builder mergeGetMempoolEntriesByAddressesRequest(Rpc.GetMempoolEntriesByAddressesRequestMessage value) {
                copyOnWrite();
                instance.mergeGetMempoolEntriesByAddressesRequest(value);
                return this;
            }

            public Builder clearGetMempoolEntriesByAddressesRequest() {
                copyOnWrite();
                instance.clearGetMempoolEntriesByAddressesRequest();
                return this;
            }

            @Override
            public boolean hasGetCoinSupplyRequest() {
                return instance.hasGetCoinSupplyRequest();
            }

            @Override
            public Rpc.GetCoinSupplyRequestMessage getGetCoinSupplyRequest() {
                return instance.getGetCoinSupplyRequest();
            }

            public Builder setGetCoinSupplyRequest(Rpc.GetCoinSupplyRequestMessage value) {
                copyOnWrite();
                instance.setGetCoinSupplyRequest(value);
                return this;
            }

            public Builder setGetCoinSupplyRequest(
                    Rpc.GetCoinSupplyRequestMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setGetCoinSupplyRequest(builderForValue.build());
                return this;
            }

      /**
       * <code>.protowire.GetCoinSupplyRequestMessage getCoinSupplyRequest</code>
       */
      public Builder mergeGetCoinSupplyRequest(Rpc.GetCoinSupplyRequestMessage value) {
	// copyOnWrite() must run before any write to instance. After build() the builder may share
	// instance with the message it returned, and copyOnWrite() clones it first so that message
	// keeps its old field values. Dropping the call, or moving it after the write, would change
	// requests already handed out. Every set, merge and clear method in this builder keeps the
	// same order: copy first, then write.
	copyOnWrite();
	// Under protobuf merge rules, a merge folds the fields of value into the sub-message already
	// held here, while the set methods replace that sub-message outright.
	instance.mergeGetCoinSupplyRequest(value);
	// Returning this lets calls chain, e.g.
	// builder.setPingRequest(p).clearGetMetricsRequest().build().
	return this;
      }
      /**
       * <code>.protowire.GetCoinSupplyRequestMessage getCoinSupplyRequest</code>
       */
      public Builder clearGetCoinSupplyRequest() {  copyOnWrite();
	// Clearing is also a write. The copyOnWrite() call on the signature line is what stops a clear
	// from reaching a request built earlier.
	instance.clearGetCoinSupplyRequest();
	return this;
      }

      /**
       * <code>.protowire.PingRequestMessage pingRequest</code>
       */
      @Override
      public boolean hasPingRequest() {
	// Reads go straight to instance without copyOnWrite(), because they change nothing. They
	// report the builder's current state, including edits made since the last build().
	return instance.hasPingRequest();
      }
      /**
       * <code>.protowire.PingRequestMessage pingRequest</code>
       */
      @Override
      public Rpc.PingRequestMessage getPingRequest() {
	// Whatever this returns comes from instance as it stands now, so a later set or clear on this
	// builder can change what the next call returns.
	return instance.getPingRequest();
      }
      /**
       * <code>.protowire.PingRequestMessage pingRequest</code>
       */
      public Builder setPingRequest(Rpc.PingRequestMessage value) {
	copyOnWrite();
	// value is passed to instance as given. Any null check happens there, not in this builder.
	instance.setPingRequest(value);
	return this;
      }
      /**
       * <code>.protowire.PingRequestMessage pingRequest</code>
       */
      public Builder setPingRequest(
	  Rpc.PingRequestMessage.Builder builderForValue) {
	// The sub-builder is built exactly once, here, and the copy comes first so the new value only
	// lands in this builder's own instance.
	copyOnWrite();
	// The field holds a snapshot of builderForValue at this moment. Later edits to builderForValue
	// do not appear in this request unless the setter is called again.
	instance.setPingRequest(builderForValue.build());
	return this;
      }
      /**
       * <code>.protowire.PingRequestMessage pingRequest</code>
       */
      public Builder mergePingRequest(Rpc.PingRequestMessage value) {
	copyOnWrite();
	// Under protobuf merge rules, when no ping request is held yet, this ends with the same field
	// value as setPingRequest(value).
	instance.mergePingRequest(value);
	return this;
      }
      /**
       * <code>.protowire.PingRequestMessage pingRequest</code>
       */
      public Builder clearPingRequest() {  copyOnWrite();
	// After this, hasPingRequest() on this builder reports the field as unset, while requests
	// built before this call keep their ping request.
	instance.clearPingRequest();
	return this;
      }

      /**
       * <code>.protowire.GetMetricsRequestMessage getMetricsRequest</code>
       */
      @Override
      public boolean hasGetMetricsRequest() {
	// This and the other has/get pairs implement KaspadRequestOrBuilder. Code holding only that
	// interface can therefore read a builder's unfinished state the same way it reads a built
	// request.
	return instance.hasGetMetricsRequest();
      }
      /**
       * <code>.protowire.GetMetricsRequestMessage getMetricsRequest</code>
       */
      @Override
      public Rpc.GetMetricsRequestMessage getGetMetricsRequest() {
	return instance.getGetMetricsRequest();
      }
      /**
       * <code>.protowire.GetMetricsRequestMessage getMetricsRequest</code>
       */
      public Builder setGetMetricsRequest(Rpc.GetMetricsRequestMessage value) {
	// Same copy-before-write order as the setters above. It matters just as much here, because a
	// set replaces the whole sub-message held in instance.
	copyOnWrite();
	instance.setGetMetricsRequest(value);
	return this;
      }
      /**
       * <code>.protowire.GetMetricsRequestMessage getMetricsRequest</code>
       */
      public Builder setGetMetricsRequest(
	  Rpc.GetMetricsRequestMessage.Builder builderForValue) {
	copyOnWrite();
	// As with the ping request, this stores what builderForValue.build() returned at this moment,
	// not a live link to the sub-builder.
	instance.setGetMetricsRequest(builderForValue.build());
	return this;
      }
      /**
       * <code>.protowire.GetMetricsRequestMessage getMetricsRequest</code>
       */
      public Builder mergeGetMetricsRequest(Rpc.GetMetricsRequestMessage value) {
	copyOnWrite();
	instance.mergeGetMetricsRequest(value);
	return this;
      }
      /**
       * <code>.protowire.GetMetricsRequestMessage getMetricsRequest</code>
       */
      public Builder clearGetMetricsRequest() {  copyOnWrite();
	instance.clearGetMetricsRequest();
	return this;
      }

      /**
       * <code>.protowire.GetServerInfoRequestMessage getServerInfoRequest</code>
       */
      @Override
      public boolean hasGetServerInfoRequest() {
	return instance.hasGetServerInfoRequest();
      }
      /**
       * <code>.protowire.GetServerInfoRequestMessage getServerInfoRequest</code>
       */
      @Override
      public Rpc.GetServerInfoRequestMessage getGetServerInfoRequest() {
	return instance.getGetServerInfoRequest();
      }
      /**
       * <code>.protowire.GetServerInfoRequestMessage getServerInfoRequest</code>
       */
      public Builder setGetServerInfoRequest(Rpc.GetServerInfoRequestMessage value) {
	// Setting one field goes through instance only. Whether other fields change as a result is
	// decided there, not in this builder.
	copyOnWrite();
	instance.setGetServerInfoRequest(value);
	return this;
      }
      /**
       * <code>.protowire.GetServerInfoRequestMessage getServerInfoRequest</code>
       */
      public Builder setGetServerInfoRequest(
	  Rpc.GetServerInfoRequestMessage.Builder builderForValue) {
	copyOnWrite();
	instance.setGetServerInfoRequest(builderForValue.build());
	return this;
      }
      /**
       * <code>.protowire.GetServerInfoRequestMessage getServerInfoRequest</code>
       */
      public Builder mergeGetServerInfoRequest(Rpc.GetServerInfoRequestMessage value) {
	copyOnWrite();
	instance.mergeGetServerInfoRequest(value);
	return this;
      }
      /**
       * <code>.protowire.GetServerInfoRequestMessage getServerInfoRequest</code>
       */
      public Builder clearGetServerInfoRequest() {  copyOnWrite();
	instance.clearGetServerInfoRequest();
	return this;
      }

      /**
       * <code>.protowire.GetSyncStatusRequestMessage getSyncStatusRequest</code>
       */
      @Override
      public boolean hasGetSyncStatusRequest() {
	return instance.hasGetSyncStatusRequest();
      }
      /**
       * <code>.protowire.GetSyncStatusRequestMessage getSyncStatusRequest</code>
       */
      @Override
      public Rpc.GetSyncStatusRequestMessage getGetSyncStatusRequest() {
	return instance.getGetSyncStatusRequest();
      }
      /**
       * <code>.protowire.GetSyncStatusRequestMessage getSyncStatusRequest</code>
       */
      public Builder setGetSyncStatusRequest(Rpc.GetSyncStatusRequestMessage value) {
	copyOnWrite();
	instance.setGetSyncStatusRequest(value);
	return this;
      }
      /**
       * <code>.protowire.GetSyncStatusRequestMessage getSyncStatusRequest</code>
       */
      public Builder setGetSyncStatusRequest(
	  Rpc.GetSyncStatusRequestMessage.Builder builderForValue) {
	// The sub-builder overload differs from the plain one only in calling build() first, so both
	// leave the field in the same state for the same contents.
	copyOnWrite();
	instance.setGetSyncStatusRequest(builderForValue.build());
	return this;
      }
      /**
       * <code>.protowire.GetSyncStatusRequestMessage getSyncStatusRequest</code>
       */
      public Builder mergeGetSyncStatusRequest(Rpc.GetSyncStatusRequestMessage value) {
	copyOnWrite();
	instance.mergeGetSyncStatusRequest(value);
	return this;
      }
      /**
       * <code>.protowire.GetSyncStatusRequestMessage getSyncStatusRequest</code>
       */
      public Builder clearGetSyncStatusRequest() {  copyOnWrite();
	instance.clearGetSyncStatusRequest();
	return this;
      }

      /**
       * <code>.protowire.GetDaaScoreTimestampEstimateRequestMessage getDaaScoreTimestampEstimateRequest</code>
       */
      @Override
      public boolean hasGetDaaScoreTimestampEstimateRequest() {
	return instance.hasGetDaaScoreTimestampEstimateRequest();
      }
      /**
       * <code>.protowire.GetDaaScoreTimestampEstimateRequestMessage getDaaScoreTimestampEstimateRequest</code>
       */
      @Override
      public Rpc.GetDaaScoreTimestampEstimateRequestMessage getGetDaaScoreTimestampEstimateRequest() {
	return instance.getGetDaaScoreTimestampEstimateRequest();
      }
      /**
       * <code>.protowire.GetDaaScoreTimestampEstimateRequestMessage getDaaScoreTimestampEstimateRequest</code>
       */
      public Builder setGetDaaScoreTimestampEstimateRequest(Rpc.GetDaaScoreTimestampEstimateRequestMessage value) {
	copyOnWrite();
	instance.setGetDaaScoreTimestampEstimateRequest(value);
	return this;
      }
      /**
       * <code>.protowire.GetDaaScoreTimestampEstimateRequestMessage getDaaScoreTimestampEstimateRequest</code>
       */
      public Builder setGetDaaScoreTimestampEstimateRequest(
	  Rpc.GetDaaScoreTimestampEstimateRequestMessage.Builder builderForValue) {
	copyOnWrite();
	instance.setGetDaaScoreTimestampEstimateRequest(builderForValue.build());
	return this;
      }
      /**
       * <code>.protowire.GetDaaScoreTimestampEstimateRequestMessage getDaaScoreTimestampEstimateRequest</code>
       */
      public Builder mergeGetDaaScoreTimestampEstimateRequest(Rpc.GetDaaScoreTimestampEstimateRequestMessage value) {
	// A merge never removes data already held in this field; it only adds to or overwrites it per
	// protobuf merge rules. Use clear first for a clean replacement through merge.
	copyOnWrite();
	instance.mergeGetDaaScoreTimestampEstimateRequest(value);
	return this;
      }
      /**
       * <code>.protowire.GetDaaScoreTimestampEstimateRequestMessage getDaaScoreTimestampEstimateRequest</code>
       */
      public Builder clearGetDaaScoreTimestampEstimateRequest() {  copyOnWrite();
	instance.clearGetDaaScoreTimestampEstimateRequest();
	return this;
      }

      /**
       * <code>.protowire.SubmitTransactionReplacementRequestMessage submitTransactionReplacementRequest</code>
       */
      @Override
      public boolean hasSubmitTransactionReplacementRequest() {
	return instance.hasSubmitTransactionReplacementRequest();
      }
      /**
       * <code>.protowire.SubmitTransactionReplacementRequestMessage submitTransactionReplacementRequest</code>
       */
      @Override
      public Rpc.SubmitTransactionReplacementRequestMessage getSubmitTransactionReplacementRequest() {
	return instance.getSubmitTransactionReplacementRequest();
      }
      /**
       * <code>.protowire.SubmitTransactionReplacementRequestMessage submitTransactionReplacementRequest</code>
       */
      public Builder setSubmitTransactionReplacementRequest(Rpc.SubmitTransactionReplacementRequestMessage value) {
	copyOnWrite();
	instance.setSubmitTransactionReplacementRequest(value);
	return this;
      }
      /**
       * <code>.protowire.SubmitTransactionReplacementRequestMessage submitTransactionReplacementRequest</code>
       */
      public Builder setSubmitTransactionReplacementRequest(
	  Rpc.SubmitTransactionReplacementRequestMessage.Builder builderForValue) {
	// Calling build() on builderForValue does not reset that sub-builder, so it can be reused to
	// fill other requests.
	copyOnWrite();
	instance.setSubmitTransactionReplacementRequest(builderForValue.build());
	return this;
      }
      /**
       * <code>.protowire.SubmitTransactionReplacementRequestMessage submitTransactionReplacementRequest</code>
       */
      public Builder mergeSubmitTransactionReplacementRequest(Rpc.SubmitTransactionReplacementRequestMessage value) {
	copyOnWrite();
	instance.mergeSubmitTransactionReplacementRequest(value);
	return this;
      }
      /**
       * <code>.protowire.SubmitTransactionReplacementRequestMessage submitTransactionReplacementRequest</code>
       */
      public Builder clearSubmitTransactionReplacementRequest() {  copyOnWrite();
	instance.clearSubmitTransactionReplacementRequest();
	return this;
      }

      /**
       * <code>.protowire.GetConnectionsRequestMessage getConnectionsRequest</code>
       */
      @Override
      public boolean hasGetConnectionsRequest() {
	return instance.hasGetConnectionsRequest();
      }
      /**
       * <code>.protowire.GetConnectionsRequestMessage getConnectionsRequest</code>
       */
      @Override
      public Rpc.GetConnectionsRequestMessage getGetConnectionsRequest() {
	return instance.getGetConnectionsRequest();
      }
      /**
       * <code>.protowire.GetConnectionsRequestMessage getConnectionsRequest</code>
       */
      public Builder setGetConnectionsRequest(Rpc.GetConnectionsRequestMessage value) {
	copyOnWrite();
	instance.setGetConnectionsRequest(value);
	return this;
      }
      /**
       * <code>.protowire.GetConnectionsRequestMessage getConnectionsRequest</code>
       */
      public Builder setGetConnectionsRequest(
	  Rpc.GetConnectionsRequestMessage.Builder builderForValue) {
	// Chained calls run in order. A set followed by a clear of the same field leaves it unset; a
	// clear followed by a set leaves it holding the new value.
	copyOnWrite();
	instance.setGetConnectionsRequest(builderForValue.build());
	return this;
      }
      /**
       * <code>.protowire.GetConnectionsRequestMessage getConnectionsRequest</code>
       */
      public Builder mergeGetConnectionsRequest(Rpc.GetConnectionsRequestMessage value) {
	copyOnWrite();
	instance.mergeGetConnectionsRequest(value);
	return this;
      }
      /**
       * <code>.protowire.GetConnectionsRequestMessage getConnectionsRequest</code>
       */
      public Builder clearGetConnectionsRequest() {  copyOnWrite();
	instance.clearGetConnectionsRequest();
	return this;
      }

      /**
       * <code>.protowire.GetSystemInfoRequestMessage getSystemInfoRequest</code>
       */
      @Override
      public boolean hasGetSystemInfoRequest() {
	return instance.hasGetSystemInfoRequest();
      }
      /**
       * <code>.protowire.GetSystemInfoRequestMessage getSystemInfoRequest</code>
       */
      @Override
      public Rpc.GetSystemInfoRequestMessage getGetSystemInfoRequest() {
	return instance.getGetSystemInfoRequest();
      }
      /**
       * <code>.protowire.GetSystemInfoRequestMessage getSystemInfoRequest</code>
       */
      public Builder setGetSystemInfoRequest(Rpc.GetSystemInfoRequestMessage value) {
	copyOnWrite();
	instance.setGetSystemInfoRequest(value);
	return this;
      }
      /**
       * <code>.protowire.GetSystemInfoRequestMessage getSystemInfoRequest</code>
       */
      public Builder setGetSystemInfoRequest(
	  Rpc.GetSystemInfoRequestMessage.Builder builderForValue) {
	// Each call here may copy instance once if it is still shared. Later calls in the same chain
	// write to that copy until the next build().
	copyOnWrite();
	instance.setGetSystemInfoRequest(builderForValue.build());
	return this;
      }
      /**
       * <code>.protowire.GetSystemInfoRequestMessage getSystemInfoRequest</code>
       */
      public Builder mergeGetSystemInfoRequest(Rpc.GetSystemInfoRequestMessage value) {
	copyOnWrite();
	instance.mergeGetSystemInfoRequest(value);
	return this;
      }
      /**
       * <code>.protowire.GetSystemInfoRequestMessage getSystemInfoRequest</code>
       */
      public Builder clearGetSystemInfoRequest() {  copyOnWrite();
	instance.clearGetSystemInfoRequest();
	return this;
      }

      /**
       * <code>.protowire.GetFeeEstimateRequestMessage getFeeEstimateRequest</code>
       */
      @Override
      public boolean hasGetFeeEstimateRequest() {
	return instance.hasGetFeeEstimateRequest();
      }
      /**
       * <code>.protowire.GetFeeEstimateRequestMessage getFeeEstimateRequest</code>
       */
      @Override
      public Rpc.GetFeeEstimateRequestMessage getGetFeeEstimateRequest() {
	return instance.getGetFeeEstimateRequest();
      }
      /**
       * <code>.protowire.GetFeeEstimateRequestMessage getFeeEstimateRequest</code>
       */
      public Builder setGetFeeEstimateRequest(Rpc.GetFeeEstimateRequestMessage value) {
	// Nothing in this builder checks the contents of value. Any validation of a fee estimate
	// request belongs elsewhere.
	copyOnWrite();
	instance.setGetFeeEstimateRequest(value);
	return this;
      }
      /**
       * <code>.protowire.GetFeeEstimateRequestMessage getFeeEstimateRequest</code>
       */
      public Builder setGetFeeEstimateRequest(
	  Rpc.GetFeeEstimateRequestMessage.Builder builderForValue) {
	copyOnWrite();
	instance.setGetFeeEstimateRequest(builderForValue.build());
	return this;
      }
      /**
       * <code>.protowire.GetFeeEstimateRequestMessage getFeeEstimateRequest</code>
       */
      public Builder mergeGetFeeEstimateRequest(Rpc.GetFeeEstimateRequestMessage value) {
	copyOnWrite();
	instance.mergeGetFeeEstimateRequest(value);
	return this;
      }
      /**
       * <code>.protowire.GetFeeEstimateRequestMessage getFeeEstimateRequest</code>
       */
      public Builder clearGetFeeEstimateRequest() {  copyOnWrite();
	instance.clearGetFeeEstimateRequest();
	return this;
      }

      /**
       * <code>.protowire.GetFeeEstimateExperimentalRequestMessage getFeeEstimateExperimentalRequest</code>
       */
      @Override
      public boolean hasGetFeeEstimateExperimentalRequest() {
	return instance.hasGetFeeEstimateExperimentalRequest();
      }
      /**
       * <code>.protowire.GetFeeEstimateExperimentalRequestMessage getFeeEstimateExperimentalRequest</code>
       */
      @Override
      public Rpc.GetFeeEstimateExperimentalRequestMessage getGetFeeEstimateExperimentalRequest() {
	return instance.getGetFeeEstimateExperimentalRequest();
      }
      /**
       * <code>.protowire.GetFeeEstimateExperimentalRequestMessage getFeeEstimateExperimentalRequest</code>
       */
      public Builder setGetFeeEstimateExperimentalRequest(Rpc.GetFeeEstimateExperimentalRequestMessage value) {
	copyOnWrite();
	instance.setGetFeeEstimateExperimentalRequest(value);
	return this;
      }
      /**
       * <code>.protowire.GetFeeEstimateExperimentalRequestMessage getFeeEstimateExperimentalRequest</code>
       */
      public Builder setGetFeeEstimateExperimentalRequest(
	  Rpc.GetFeeEstimateExperimentalRequestMessage.Builder builderForValue) {
	copyOnWrite();
	instance.setGetFeeEstimateExperimentalRequest(builderForValue.build());
	return this;
      }
      /**
       * <code>.protowire.GetFeeEstimateExperimentalRequestMessage getFeeEstimateExperimentalRequest</code>
       */
      public Builder mergeGetFeeEstimateExperimentalRequest(Rpc.GetFeeEstimateExperimentalRequestMessage value) {
	copyOnWrite();
	instance.mergeGetFeeEstimateExperimentalRequest(value);
	return this;
      }
      /**
       * <code>.protowire.GetFeeEstimateExperimentalRequestMessage getFeeEstimateExperimentalRequest</code>
       */
      public Builder clearGetFeeEstimateExperimentalRequest() {  copyOnWrite();
	instance.clearGetFeeEstimateExperimentalRequest();
	return this;
      }

      /**
       * <code>.protowire.GetCurrentBlockColorRequestMessage getCurrentBlockColorRequest</code>
       */
      @Override
      public boolean hasGetCurrentBlockColorRequest() {
	return instance.hasGetCurrentBlockColorRequest();
      }
      /**
       * <code>.protowire.GetCurrentBlockColorRequestMessage getCurrentBlockColorRequest</code>
       */
      @Override
      public Rpc.GetCurrentBlockColorRequestMessage getGetCurrentBlockColorRequest() {
	return instance.getGetCurrentBlockColorRequest();
      }
      /**
       * <code>.protowire.GetCurrentBlockColorRequestMessage getCurrentBlockColorRequest</code>
       */
      public Builder setGetCurrentBlockColorRequest(Rpc.GetCurrentBlockColorRequestMessage value) {
	copyOnWrite();
	instance.setGetCurrentBlockColorRequest(value);
	return this;
      }
      /**
       * <code>.protowire.GetCurrentBlockColorRequestMessage getCurrentBlockColorRequest</code>
       */
      public Builder setGetCurrentBlockColorRequest(
	  Rpc.GetCurrentBlockColorRequestMessage.Builder builderForValue) {
	copyOnWrite();
	instance.setGetCurrentBlockColorRequest(builderForValue.build());
	return this;
      }
      /**
       * <code>.protowire.GetCurrentBlockColorRequestMessage getCurrentBlockColorRequest</code>
       */
      public Builder mergeGetCurrentBlockColorRequest(Rpc.GetCurrentBlockColorRequestMessage value) {
	copyOnWrite();
	instance.mergeGetCurrentBlockColorRequest(value);
	return this;
      }
      /**
       * <code>.protowire.GetCurrentBlockColorRequestMessage getCurrentBlockColorRequest</code>
       */
      public Builder clearGetCurrentBlockColorRequest() {  copyOnWrite();
	instance.clearGetCurrentBlockColorRequest();
	return this;
      }

      /**
       * <code>.protowire.GetUtxoReturnAddressRequestMessage getUtxoReturnAddressRequest</code>
       */
      @Override
      public boolean hasGetUtxoReturnAddressRequest() {
	return instance.hasGetUtxoReturnAddressRequest();
      }
      /**
       * <code>.protowire.GetUtxoReturnAddressRequestMessage getUtxoReturnAddressRequest</code>
       */
      @Override
      public Rpc.GetUtxoReturnAddressRequestMessage getGetUtxoReturnAddressRequest() {
	return instance.getGetUtxoReturnAddressRequest();
      }
      /**
       * <code>.protowire.GetUtxoReturnAddressRequestMessage getUtxoReturnAddressRequest</code>
       */
      public Builder setGetUtxoReturnAddressRequest(Rpc.GetUtxoReturnAddressRequestMessage value) {
	copyOnWrite();
	instance.setGetUtxoReturnAddressRequest(value);
	return this;
      }
      /**
       * <code>.protowire.GetUtxoReturnAddressRequestMessage getUtxoReturnAddressRequest</code>
       */
      public Builder setGetUtxoReturnAddressRequest(
	  Rpc.GetUtxoReturnAddressRequestMessage.Builder builderForValue) {
	copyOnWrite();
	instance.setGetUtxoReturnAddressRequest(builderForValue.build());
	return this;
      }
      /**
       * <code>.protowire.GetUtxoReturnAddressRequestMessage getUtxoReturnAddressRequest</code>
       */
      public Builder mergeGetUtxoReturnAddressRequest(Rpc.GetUtxoReturnAddressRequestMessage value) {
	copyOnWrite();
	instance.mergeGetUtxoReturnAddressRequest(value);
	return this;
      }
      /**
       * <code>.protowire.GetUtxoReturnAddressRequestMessage getUtxoReturnAddressRequest</code>
       */
      public Builder clearGetUtxoReturnAddressRequest() {  copyOnWrite();
	instance.clearGetUtxoReturnAddressRequest();
	return this;
      }

      /**
       * <code>.protowire.GetVirtualChainFromBlockV2RequestMessage getVirtualChainFromBlockV2Request</code>
       */
      @Override
      public boolean hasGetVirtualChainFromBlockV2Request() {
	return instance.hasGetVirtualChainFromBlockV2Request();
      }
      /**
       * <code>.protowire.GetVirtualChainFromBlockV2RequestMessage getVirtualChainFromBlockV2Request</code>
       */
      @Override
      public Rpc.GetVirtualChainFromBlockV2RequestMessage getGetVirtualChainFromBlockV2Request() {
	return instance.getGetVirtualChainFromBlockV2Request();
      }
      /**
       * <code>.protowire.GetVirtualChainFromBlockV2RequestMessage getVirtualChainFromBlockV2Request</code>
       */
      public Builder setGetVirtualChainFromBlockV2Request(Rpc.GetVirtualChainFromBlockV2RequestMessage value) {
	copyOnWrite();
	instance.setGetVirtualChainFromBlockV2Request(value);
	return this;
      }
      /**
       * <code>.protowire.GetVirtualChainFromBlockV2RequestMessage getVirtualChainFromBlockV2Request</code>
       */
      public Builder setGetVirtualChainFromBlockV2Request(
	  Rpc.GetVirtualChainFromBlockV2RequestMessage.Builder builderForValue) {
	// The field and type names carry V2, and the methods for it are named to match. A renamed
	// field would need every one of these delegating methods renamed together with the instance
	// methods they call.
	copyOnWrite();
	instance.setGetVirtualChainFromBlockV2Request(builderForValue.build());
	return this;
      }
      /**
       * <code>.protowire.GetVirtualChainFromBlockV2RequestMessage getVirtualChainFromBlockV2Request</code>
       */
      public Builder mergeGetVirtualChainFromBlockV2Request(Rpc.GetVirtualChainFromBlockV2RequestMessage value) {
	copyOnWrite();
	instance.mergeGetVirtualChainFromBlockV2Request(value);
	return this;
      }
      /**
       * <code>.protowire.GetVirtualChainFromBlockV2RequestMessage getVirtualChainFromBlockV2Request</code>
       */
      public Builder clearGetVirtualChainFromBlockV2Request() {  copyOnWrite();
	// Like the other clear methods, this leaves the rest of the builder as it is, and the builder
	// stays usable for further edits and more build() calls.
	instance.clearGetVirtualChainFromBlockV2Request();
	return this;
      }
    }
    @java.lang.Override
    @java.lang.SuppressWarnings({"unchecked", "fallthrough"})
    protected final java.lang.Object dynamicMethod(
        com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
        java.lang.Object arg0, java.lang.Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new KaspadRequest();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            java.lang.Object[] objects = new java.lang.Object[] {
              "payload_",
              "payloadCase_",
              "id_",
              Rpc.GetCurrentNetworkRequestMessage.class,
              Rpc.SubmitBlockRequestMessage.class,
              Rpc.GetBlockTemplateRequestMessage.class,
              Rpc.NotifyBlockAddedRequestMessage.class,
              Rpc.GetPeerAddressesRequestMessage.class,
              Rpc.GetSinkRequestMessage.class,
              Rpc.GetMempoolEntryRequestMessage.class,
              Rpc.GetConnectedPeerInfoRequestMessage.class,
              Rpc.AddPeerRequestMessage.class,
              Rpc.SubmitTransactionRequestMessage.class,
              Rpc.NotifyVirtualChainChangedRequestMessage.class,
              Rpc.GetBlockRequestMessage.class,
              Rpc.GetSubnetworkRequestMessage.class,
              Rpc.GetVirtualChainFromBlockRequestMessage.class,
              Rpc.GetBlocksRequestMessage.class,
              Rpc.GetBlockCountRequestMessage.class,
              Rpc.GetBlockDagInfoRequestMessage.class,
              Rpc.ResolveFinalityConflictRequestMessage.class,
              Rpc.NotifyFinalityConflictRequestMessage.class,
              Rpc.GetMempoolEntriesRequestMessage.class,
              Rpc.ShutdownRequestMessage.class,
              Rpc.GetHeadersRequestMessage.class,
              Rpc.NotifyUtxosChangedRequestMessage.class,
              Rpc.GetUtxosByAddressesRequestMessage.class,
              Rpc.GetSinkBlueScoreRequestMessage.class,
              Rpc.NotifySinkBlueScoreChangedRequestMessage.class,
              Rpc.BanRequestMessage.class,
              Rpc.UnbanRequestMessage.class,
              Rpc.GetInfoRequestMessage.class,
              Rpc.StopNotifyingUtxosChangedRequestMessage.class,
              Rpc.NotifyPruningPointUtxoSetOverrideRequestMessage.class,
              Rpc.StopNotifyingPruningPointUtxoSetOverrideRequestMessage.class,
              Rpc.EstimateNetworkHashesPerSecondRequestMessage.class,
              Rpc.NotifyVirtualDaaScoreChangedRequestMessage.class,
              Rpc.GetBalanceByAddressRequestMessage.class,
              Rpc.GetBalancesByAddressesRequestMessage.class,
              Rpc.NotifyNewBlockTemplateRequestMessage.class,
              Rpc.GetMempoolEntriesByAddressesRequestMessage.class,
              Rpc.GetCoinSupplyRequestMessage.class,
              Rpc.PingRequestMessage.class,
              Rpc.GetMetricsRequestMessage.class,
              Rpc.GetServerInfoRequestMessage.class,
              Rpc.GetSyncStatusRequestMessage.class,
              Rpc.GetDaaScoreTimestampEstimateRequestMessage.class,
              Rpc.SubmitTransactionReplacementRequestMessage.class,
              Rpc.GetConnectionsRequestMessage.class,
              Rpc.GetSystemInfoRequestMessage.class,
              Rpc.GetFeeEstimateRequestMessage.class,
              Rpc.GetFeeEstimateExperimentalRequestMessage.class,
              Rpc.GetCurrentBlockColorRequestMessage.class,
              Rpc.GetUtxoReturnAddressRequestMessage.class,
              Rpc.GetVirtualChainFromBlockV2RequestMessage.class,
            };
            java.lang.String info =
                "\u00005\u0001\0e\u045a5\0\0\0e\u0003\u03e9<\0\u03eb<\0\u03ed<\0\u03ef<\0\u03f2<\0\u03f4<\0\u03f6<\0\u03f8<\0\u03fa<\0\u03fc<\0\u03fe<\0\u0401<\0\u0403<\0\u0405<\0\u0407<\0\u0409<\0\u040b<\0\u040d<\0\u040f<\0\u0413<\0\u0415<\0\u0417<\0\u0419<\0\u041c<\0\u041e<\0\u0420<\0\u0423<\0\u0425<\0\u0427<\0\u0429<\0\u042b<\0\u042e<\0\u0430<\0\u0432<\0\u0435<\0\u0437<\0\u0439<\0\u043c<\0\u043e<\0\u0440<\0\u0442<\0\u0444<\0\u0446<\0\u0448<\0\u044c<\0\u044e<\0\u0450<\0\u0452<\0\u0454<\0\u0456<\0\u0458<\0\u045a<\0";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          com.google.protobuf.Parser<KaspadRequest> parser = 
              PARSER;
          if (parser == null) {
            synchronized (KaspadRequest.class) {
              parser = PARSER; 
              if (parser == null) {
                parser =
                                      new DefaultInstanceBasedParser<KaspadRequest>(
                                          DEFAULT_INSTANCE);
                PARSER = parser;
              }
            }
          }
          return parser;
      }
    case GET_MEMOIZED_IS_INITIALIZED: {
        return (byte) 1;
      }
    }
    throw new NullPointerException();
    }

    public static KaspadRequest getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    public static com.google.protobuf.Parser<KaspadRequest> parser() {
      return DEFAULT_INSTANCE.getParserForType();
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
}
