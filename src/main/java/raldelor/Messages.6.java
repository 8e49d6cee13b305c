package raldelor;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class Messages {

/**
 * Protobuf type {@code raldelor.KaspadResponse}
 */
public static final class KaspadResponse extends GeneratedMessageLite<KaspadResponse, KaspadResponse.Builder>
    implements KaspadResponseOrBuilder {

  /**
   * Shared empty message that serves as the prototype for parser() and for every new Builder. It
   * must never be mutated, which is why each Builder mutator calls copyOnWrite() first.
   */
  private static final KaspadResponse DEFAULT_INSTANCE = new KaspadResponse();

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
}
  }
}
