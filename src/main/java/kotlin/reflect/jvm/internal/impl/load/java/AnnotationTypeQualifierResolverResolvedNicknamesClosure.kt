package kotlin.reflect.jvm.internal.impl.load.java

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.annotations.AnnotationDescriptor

// Function reference to the resolver's computeTypeQualifierNickname.
internal class AnnotationTypeQualifierResolverResolvedNicknamesClosure(
    private val resolver: AnnotationTypeQualifierResolver
) : (ClassDescriptor) -> AnnotationDescriptor? {

    override fun invoke(classDescriptor: ClassDescriptor): AnnotationDescriptor? {
        return resolver.computeTypeQualifierNickname(classDescriptor)
    }
}
